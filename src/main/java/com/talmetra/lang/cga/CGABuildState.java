package com.talmetra.lang.cga;

import com.esri.prt.clients.ce.RuleFile;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Build state of rule files: which rule files may not live side by side.
 */
public class CGABuildState {

	private CGABuildState() {
	}

	/**
	 * A rule file that may not coexist with newFile: a file in the same folder with the same base name and another
	 * rule file extension (RuleFile.CGA_VCGA_CGB_RPK_EXT), e.g. "rule.cgb" for "rule.cga". ignoreCase also finds names
	 * that differ in case only. Never null: if there is no such file, the returned file does not exist.
	 */
	public static File getConflictingFile(IFile newFile, boolean ignoreCase) {
		IPath location = newFile.getLocation();
		File folder = (location != null ? location : newFile.getFullPath()).toFile().getParentFile();
		String name = newFile.getName();
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String ext = dot < 0 ? "" : name.substring(dot + 1);

		File candidate = null;
		for (String other : RuleFile.CGA_VCGA_CGB_RPK_EXT) {
			if (other.equalsIgnoreCase(ext))
				continue;
			candidate = new File(folder, base + "." + other);
			if (candidate.exists())
				return candidate;
			if (ignoreCase && folder != null && folder.isDirectory()) {
				for (File f : folder.listFiles()) {
					if (f.getName().equalsIgnoreCase(candidate.getName()))
						return f;
				}
			}
		}
		return candidate != null ? candidate : new File(folder, base + "." + RuleFile.CGA_VCGA_CGB_RPK_EXT[0]);
	}
}

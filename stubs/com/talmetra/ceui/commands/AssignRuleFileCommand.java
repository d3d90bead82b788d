/*
 * Stand-in for the city-modelling application's rule assignment command, which is not served:
 * plain working replacement of the members the editor calls.
 */
package com.talmetra.ceui.commands;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CERuleFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class AssignRuleFileCommand {

	/** Comments, removed before looking for rule heads. */
	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/|//[^\\n]*", Pattern.DOTALL);

	/** A rule head at the start of a line: optional annotations, the name, optional parameters, then "-->". */
	private static final Pattern RULE_HEAD = Pattern
			.compile("^[ \\t]*(?:@\\w+(?:\\([^)\\n]*\\))?[ \\t]*)*([A-Za-z_][\\w.]*)[ \\t]*(?:\\([^)]*\\))?\\s*-->", Pattern.MULTILINE);

	private AssignRuleFileCommand() {
	}

	/**
	 * Assigns the rule file to the shapes. A shape keeps its start rule if the file defines it; the others get a start
	 * rule of the file: the only one, the first one if chooseInteractively is false, else the one the user chooses
	 * (nothing changes if the user cancels). Without rules in the file the start rule is cleared.
	 */
	public static void assignRuleFileAndStartRuleOrOpenStartRuleChooser(CEModel model, CERuleFile ruleFile,
			boolean chooseInteractively, IDerivable[] derivables) {
		List<String> rules = getRules(ruleFile.getFile());
		String chosen = null;
		for (IDerivable d : derivables) {
			if (!rules.contains(d.getStartRule()) && !rules.isEmpty() && chosen == null) {
				chosen = chooseInteractively && rules.size() > 1 ? openStartRuleChooser(ruleFile, rules) : rules.get(0);
				if (chosen == null) {
					return;
				}
			}
		}
		for (IDerivable d : derivables) {
			model.assign(d, ruleFile.getPath(), rules.contains(d.getStartRule()) ? d.getStartRule() : chosen);
		}
	}

	/** The names of the rules the file defines, in file order. */
	public static List<String> getRules(IFile file) {
		Set<String> result = new LinkedHashSet<String>();
		try (InputStream in = file.getContents(true)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			String text = COMMENT.matcher(bytes.toString(file.getCharset())).replaceAll("");
			Matcher m = RULE_HEAD.matcher(text);
			while (m.find()) {
				result.add(m.group(1));
			}
		} catch (CoreException | IOException e) {
			throw new IllegalStateException("Cannot read the rule file " + file.getFullPath() + ": " + e.getMessage(), e);
		}
		return new ArrayList<String>(result);
	}

	private static String openStartRuleChooser(CERuleFile ruleFile, List<String> rules) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(Display.getDefault().getActiveShell(), new LabelProvider());
		dialog.setTitle("Choose Start Rule");
		dialog.setMessage("Start rule of " + ruleFile.getName() + ":");
		dialog.setElements(rules.toArray());
		dialog.setInitialSelections(rules.get(0));
		dialog.setMultipleSelection(false);
		return dialog.open() == Window.OK ? (String) dialog.getFirstResult() : null;
	}
}

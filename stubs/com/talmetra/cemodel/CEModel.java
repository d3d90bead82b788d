/*
 * Stand-in for the city-modelling application's scene model, which is not served:
 * plain working replacement of the members the editor calls; a scene of named shapes with a rule file and a start rule each.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ListenerList;

/**
 * A plain scene: shapes, their rule assignments and the selection of them.
 */
public class CEModel {

	/** A shape of the scene. */
	private static class Shape implements IDerivable {
		private final String name;
		private String ruleBase;
		private String startRule;

		Shape(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getRuleBase() {
			return ruleBase;
		}

		@Override
		public String getStartRule() {
			return startRule;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final List<IDerivable> shapes = new ArrayList<IDerivable>();

	private final CESelectionProvider selectionProvider = new CESelectionProvider();

	private final ListenerList<Runnable> changeListeners = new ListenerList<Runnable>();

	/** A scene with one shape per name. */
	public CEModel(String... shapeNames) {
		for (String name : shapeNames) {
			shapes.add(new Shape(name));
		}
	}

	/** The shapes of the scene, in scene order. */
	public List<IDerivable> getDerivables() {
		return Collections.unmodifiableList(shapes);
	}

	public CESelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	/**
	 * Assigns a rule file (workspace path, see IDerivable.getRuleBase()) and a start rule to a shape of this scene
	 * and tells the change listeners.
	 */
	public void assign(IDerivable derivable, String ruleBase, String startRule) {
		if (!shapes.contains(derivable)) {
			throw new IllegalArgumentException(derivable + " is not a shape of this scene");
		}
		Shape shape = (Shape) derivable;
		shape.ruleBase = ruleBase;
		shape.startRule = startRule;
		for (Runnable l : changeListeners) {
			l.run();
		}
	}

	/**
	 * Selects the shapes that the given rule file derives from one of the given start rules (the stand-in of selecting
	 * shape tree nodes).
	 */
	public void selectShapes(IResource ruleFile, Set<String> ruleNames) {
		List<IDerivable> result = new ArrayList<IDerivable>();
		String path = ruleFile == null ? null : ruleFile.getFullPath().toString();
		for (IDerivable shape : shapes) {
			if (path != null && path.equals(shape.getRuleBase()) && ruleNames.contains(shape.getStartRule())) {
				result.add(shape);
			}
		}
		selectionProvider.setSelectedObjects(result.toArray());
	}

	/** The listener runs after each change of a rule assignment. */
	public void addChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		changeListeners.remove(listener);
	}
}

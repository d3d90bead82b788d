/*
 * Runs the six CGA editor test classes together as one JUnit 4 suite.
 */
package com.talmetra.lang.cga.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ EditorTest.class, AssistTest.class, MenuTest.class, NavigationTest.class, FileTest.class, SceneTest.class })
public class AllTests {
}

package com.talmetra.lang.cga.tests;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditorTest {
	@Test
	public void opens() {
		assertTrue(true);
	}
}

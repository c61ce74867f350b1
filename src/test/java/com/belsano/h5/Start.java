package com.belsano.h5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity in Robolectric on NB's server stand-in; prints the game URL it loads. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		H5Page page = H5Page.open(System.getProperty("pfid", "1"));
		System.out.println("Game page: " + page.url());
	}
}

package com.selnolor.worldquiz3;

import org.junit.Test;

/**
 * The README's start: launches the app in Robolectric and prints the pages a first start shows.
 */
public class StartApp extends AppTest {

	@Test
	public void start_app() {
		start();
		System.out.println("=== First page\n" + texts());
		click(R.id.btnStart);
		System.out.println("=== After Start\n" + texts());
	}
}

package com.g5e;

import java.util.List;

/**
 * Tells the downloader which expansion files to fetch and where from, or why they can't be had.
 */
public interface IExpansionPolicy {

	final class ExpansionFile {
		final String name;
		final long size;
		final String url;

		ExpansionFile(String name, long size, String url) {
			this.name = name;
			this.size = size;
			this.url = url;
		}
	}

	/** The files can't be had: {@code state} is the downloader state that says why. */
	final class Refusal extends Exception {
		private static final long serialVersionUID = 1L;

		final int state;

		Refusal(int state, String message) {
			super(message);
			this.state = state;
		}
	}

	List<ExpansionFile> getExpansionFiles() throws Refusal;
}

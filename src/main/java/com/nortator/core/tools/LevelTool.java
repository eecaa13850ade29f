/*
 * Holds a mutable level string, defaulting to "prod", and reports whether it equals "prod".
 */
package com.nortator.core.tools;

public class LevelTool {

	private static final String PROD = "prod";
	private String level = "prod";

	public boolean isProd() {
		return (StringTool.equals(PROD, this.level));
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}

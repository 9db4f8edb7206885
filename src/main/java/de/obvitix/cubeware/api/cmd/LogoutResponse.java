/*
 * Empty result marking a logout that completed without error.
 */
package de.obvitix.cubeware.api.cmd;

public class LogoutResponse extends ApiResult {
	public LogoutResponse() {
		super();
	}
}

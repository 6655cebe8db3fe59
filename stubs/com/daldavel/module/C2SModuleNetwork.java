package com.daldavel.module;

/**
 * STAND-IN for the sign-in service's client, which is not part of this build: only its login and
 * guest-login responses, with the account-block notice that C2SModuleSnsHubDialog shows
 * (block_action 1 ends the game, 2 lets it go on).
 */
public class C2SModuleNetwork {

	public static class ResponseLoginData {
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}

	public static class ResponseGuestloginData {
		public String block_title;
		public String block_message;
		public String block_button;
		public int block_action;
	}
}

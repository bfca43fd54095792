/*
 * Maps numeric result codes to fixed messages shown to the user about registration, sign-in,
 * sessions, licences, offline use and server or client problems. Each constant carries a public
 * int value and a message. getEnum turns a code received from elsewhere back into its constant by
 * scanning the constants, and Utils.ShowMessage displays the message with the code in the dialog
 * title. Codes are grouped by range: negative for registration, 1 to 10 for version and session,
 * the 100s for credentials, the 200s for hand-shaking and licence expiry, the 300s for input and
 * access limits, the 400s for server activity errors and the 500s for local conditions.
 */
package alroria.webservices;

public enum AuthenticationResult {

	ApplicationAlreadyRunning(20, "Example Reader is already running."),

	// Logon processes
	LoginNameTaken(-102, "Login name is taken"), 
	UsedInvitationCode(-101, "Registration code has already been used."), 
	InvalidInvitationCode(-100, "Invalid registration code"), 
	
	// 0 => General handling code
	UnknownError(-1, "Example Reader has experienced a problem. Please restart this digital book."), 
	OK(0,"OK"),
	
	// 1 => Version related codes
	InvalidAppVersion(1,"Example Reader has experienced a problem. Please contact your nearest Example Publishing office."), 
	ExpiredAppVersion(2, "This Example Reader version has expired. Please update your software or contact your nearest Example Publishing office for an update."), 

	// 10 => Session related codes
	InvalidSessionKey(10,	"Example Reader has experienced a problem. Please restart this digital book."), 

	// 100 -> Authentication codes
	InvalidUserNameOrPassword(100, "Invalid user name or password"), ResetPassword(110, "Reset password"), InvalidClassCode(
			120, "Invalid class code"),

	// 200 => Hand-shaking error codes
	SessionKeyMismatch(200,	"Example Reader has experienced a problem. Please restart this digital book."), 
	MissingSession(210, "Example Reader has experienced a problem. Please restart this digital book."), 
	
	// 220 => licence expiration
	SubscriptionExpired(220, "Your subscription to this digital book has expired."), 
	SubscriptionOfflineErrorTime(221, "It appears that your subscription has expired. Please contact your nearest Example Publishing office."),
	HybridTimeError(222, "There is a problem with your computer clock please go online."),

	LoginLongParameter(300, "You have typed in too many characters."),
	LoginFillAllFields(301, "Please fill in all the information."),																				
	LoginPasswordNotMatch(302, "Your two passwords are different. Please try again."),		//password!=passwordconfirm	
	NoBooksForUser(303,"You have no digital book subscriptions."),
	LoginWrongUsername(304, "User name must be at least 4 characters without spaces. Please try again."),			
	LoginPasswordLength(310, "Password must be at least 4 characters without spaces. Please try again."),	
	
	// 400 => .NET errors
	ActivityIllegalReference(400, "C#: Illegal reference"), 
	ActivityMissingXml(401, "C#: Main activity xml is missing"), 
	ActivityMissingXmlAttribute(402, "C#: Missing type attribute within the activity main xml"), 
	ActivityMissingJumpCode(403, "C#: Missing jump to reference code"), 
	ActivityErrorLoadingXml(404, "C#: Error loading activity xml"), 

	// 3** => specific access errors
	MachineLimitExceeded(305, "This program is now installed on the maximum number of computers."), 
	OneMachineLimitExeeded(306, "This program is only licensed for one computer.\nPlease use your original computer."), 
	HybridMaxUsedActivityReached(320, "This program can no longer run without an internet connection."),
	HybridShortActivityFirstAlert(321, "Your offline data storage is nearly full.\n Please connect to the internet as soon as possible."),
	HybridShortActivitySecondAlert(322, "Your offline data storage is almost full.\nPlease connect to the internet immediately."),

	// 5** => Others
	NetworkInterfaceError(500, "Example Reader has experienced a problem. Please check your network card."), 	
	StateTextTooLong(501, "Current toolbar content is too large to be saved."),
	PendingChanges(502, "Not all your changes have been sent to our server. This could be due to an unstable Internet connection."),
	OfflineDisclaimer(503, "Due to your Internet connection, we are unable to verify if you have made changes using a different computer.");
	
	/**
	 * These fields are public and not final, so an assignment anywhere changes that constant's
	 * value or message for the whole program.
	 */
	public int value;
	public String message;
	
	private AuthenticationResult(int value, String message) {
		this.value = value;
		this.message = message;
	}

	/**
	 * Compares the code with each constant's value in turn. Because codes are unique, the first
	 * match is the only one; e.g. getEnum(305) gives MachineLimitExceeded and getEnum(999) gives
	 * UnknownError.
	 */
	static public AuthenticationResult getEnum(int value) {
		for (int i = 0; i < AuthenticationResult.values().length; i++) {
			if (value == AuthenticationResult.values()[i].value)
				return AuthenticationResult.values()[i];
		}
		return UnknownError;
	}
}

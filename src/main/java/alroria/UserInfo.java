/*
 * Holds the logged-in user's details in public and private static fields shared by the whole
 * process. userID starts at -1 until it is set.
 */
package alroria;

public class UserInfo {
	public static String userName;
	public static String userPass;
	public static int userID=-1;
	public static int type;
	public static String firstName;
	public static String lastName;
	public static Boolean isDemo;
	public static String resBasePath;
	public static Boolean isMissingClassCode;
	private static String userKey;
	private static int maxActivityCount;
	
	/**
	 * Type 1 maps to "Student" and 2 maps to "Teacher". Any other value, including the default 0,
	 * maps to "UnKnown".
	 */
	public static String getStringType(){
		switch(type){
		case 1:
			return "Student";
		case 2:
			return "Teacher";
		default:
			return "UnKnown";
		}
	}
	
	public static String getLoginUserName(){return userName;}
	public static String getLoginPassword(){return userPass;}
	
	
	public static String getUserKey() {
		return UserInfo.userKey;
	}
	public static void setUserKey(String userKey) {
		UserInfo.userKey = userKey;
	}

	public static Boolean getIsHybrid() {
		// Any count other than exactly 1 counts as hybrid, so the unset default of 0 also reports
		// true. ChooseBook uses this to enter a book even when the server rejects the entry.
		return (maxActivityCount != 1);
	}

	public static Boolean getIsMissingClassCode() {
		return isMissingClassCode;
	}
	public static void setIsMissingClassCode(Boolean isMissingClassCode) {
		UserInfo.isMissingClassCode = isMissingClassCode;
	}
	
	public static int getMaxActivityCount() {
		return maxActivityCount;
	}
	public static void setHybridMaxActivityCount(int maxActivityCount) {
		UserInfo.maxActivityCount = maxActivityCount;
	}
	
}

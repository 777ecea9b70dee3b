package unnamed;

import java.io.Serializable;

/**
 * User preferences for ad targeting, like gender and age.
 */
public class AdPreferences implements Serializable{
	/**
	 * Supported genders, each holding its short code.
	 */
	public enum Gender{
		
		/**
		 * toString returns the code, so MALE prints as "m".
		 */
		MALE("m"),
		FEMALE("f");
		
		private String code;

		Gender(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
		@Override
		public String toString() {
			return this.getCode();
		}
	}
	
	/**
	 * Both stay null when unset, and toString prints them as null.
	 */
	private Gender gender=null;
	private String age=null;
	 
    /**
     * @return The user's gender held by these {@link AdPreferences}.
     * 
     * @see AdPreferences.Gender
     */
    public Gender getGender() {
		return gender;
	}
	
    /**
     * @return The user's age held by these {@link AdPreferences}.
     */
	public String getAge() {
		return age;
	}
	
	@Override
	public String toString() {
		return "SDKAdPreferences [gender=" + gender + ", age=" + age + "]";
	}
}

/*
 * Gives the RTX name for a user, which is the user's name unchanged.
 */
package rtx;

import com.alvavel.oa.person.UserDb;

public class RTXUserProxy {

	public static String getRTXName(UserDb user) {
		return user.getName();
	}
}

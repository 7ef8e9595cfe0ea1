/*
 * Entry point that launches the GaldaFen framework with the administration menu as its first step,
 * using a login check that only lets administrators in. After launch, it sets the application
 * frame's title.
 */
package za.co.galdafen.administration;

import za.co.galdafen.practice.User;
import za.co.galdafen.ui.LoginService;
import za.co.galdafen.ui.GaldaFen;

/**
 * The entry point class for the GaldaFen Administrator program
 * 
 * 
 */
public class Adminstrator {
	public static final String APP_ID = "admin";

	public static void main(String[] args) {
		GaldaFen.launch(APP_ID, "GaldaFen Administrator", new AdminUIStep(), args, 
		new LoginService() {
			// The result depends only on whether User.getCurrentUser() is an administrator, not on
			// the userId or password arguments. For a non-administrator, an error is shown and
			// false is returned.
			public boolean authenticate(String userId, byte[] password) {
				boolean is_admin = User.getCurrentUser().isAdministrator();
		        if(!is_admin)
		            GaldaFen.showError("Authentication Failed: User is not an administrator");
				return is_admin;
			}
		}
		);
		// Sets the frame title again once launch has returned.
		GaldaFen.getInstance().getApplicationFrame().setTitle("GaldaFen Administrator");
	}
}

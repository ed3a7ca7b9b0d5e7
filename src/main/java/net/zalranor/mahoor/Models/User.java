package net.zalranor.mahoor.Models;

import com.orm.SugarRecord;

import java.util.List;

/**
 * The signed-in user as saved on the device (table USER); SplashActivity restores the token of the
 * row with is_active = 1.
 */
public class User extends SugarRecord {

    String userId;
    String firstName;
    String lastName;
    String fullName;
    String email;
    String mobile;
    String password;
    int isActive;
    String token;
    Double credit;
    Boolean isSignedIn;

    public User() {
    }

    /**
     * Updates the saved row of this user id, or adds one, and says whether the row was saved.
     */
    public static boolean addOrUpdateUser(String userId, String firstName, String lastName, String fullName,
                                          String email, String mobile, String password, int isActive,
                                          String token, Double credit, Boolean isSignedIn) {
        List<User> users = find(User.class, "user_id = ?", userId);
        User user = users.isEmpty() ? new User() : users.get(0);

        user.userId = userId;
        user.firstName = firstName;
        user.lastName = lastName;
        user.fullName = fullName;
        user.email = email;
        user.mobile = mobile;
        user.password = password;
        user.isActive = isActive;
        user.token = token;
        user.credit = credit;
        user.isSignedIn = isSignedIn;

        return user.save() > 0;
    }

    public String getToken() {
        return token;
    }
}

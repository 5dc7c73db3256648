/*
 * Validates account forms: it reports the first failed check to the user and returns false, or
 * returns true when every check passes. The shorter verifyInput overloads all forward to the
 * ten-argument version, which checks username, email, the password policy result, the password
 * confirmation and the store selection, in that order. Blank-field and syntax problems appear in
 * an alert dialog with one OK button and a tag for each error, while password policy failures are
 * shown inline on the password field. verifyChangeEmailInput runs its own chain of checks for the
 * change-email form, and both chains use isValidEmail for syntax. extractMailAddress picks an
 * address from the user service, with fallbacks.
 */
package com.brilatec.android.utils;

import android.app.Dialog;
import android.content.DialogInterface;

import com.brilatec.android.R;
import com.brilatec.android.TxtrActivity;
import com.brilatec.android.TxtrAlertDialogFragment;
import com.brilatec.android.services.UserService;
import com.brilatec.android.ui.PasswordEditView;
import com.brilatec.entities.PasswordPolicy;
import com.brilatec.entities.UserNature;

import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    public final static int CURRENT_EMAIL_EMPTY = 100001;
    public final static int NEW_EMAIL_EMPTY = 100002;
    public final static int NEW_EMAIL_REPETITION_EMPTY = 100003;
    public final static int PASSWORD_EMPTY = 100004;
    public final static int EMAIL_SYNTAX_ERROR = 100005;
    public final static int NEW_EMAILS_DONT_MATCH = 100006;
    public final static int USER_EMAIL_EMPTY = 754509;
    public final static int EMAIL_EMPTY = 543830;
    public final static int EMAIL_INCORRECT = 965065;

    public static WeakHashMap<Integer, Dialog> managedDialogs = new WeakHashMap<Integer, Dialog>();

    /**
     * Forwards null first and last names to the full check and keeps the caller's store selection
     * arguments.
     */
    public static boolean verifyInput(final TxtrActivity activity,
                                      final PasswordPolicy passwordPolicy,
                                      final String email,
                                      final String username,
                                      final PasswordEditView passwordInput,
                                      final String confirmedPasswordString,
                                      final boolean withStoreSelection,
                                      final UserNature userNature) {
        return verifyInput(activity, passwordPolicy, email, username, null, null, passwordInput, confirmedPasswordString, withStoreSelection, userNature);
    }

    /**
     * Forwards false and null for the store selection, so the store check in the full version can
     * never fail for these callers.
     */
    public static boolean verifyInput(final TxtrActivity activity,
                                      final PasswordPolicy passwordPolicy,
                                      final String email,
                                      final String username,
                                      final String firstName,
                                      final String lastName,
                                      final PasswordEditView passwordInput,
                                      final String confirmedPasswordString) {
        return verifyInput(activity, passwordPolicy, email, username, firstName, lastName, passwordInput, confirmedPasswordString, false, null);
    }

    /**
     * A null username or email skips every check on that field, while a blank or whitespace-only
     * value fails. A null password policy counts as PASSWORD_OK, which leaves only the
     * confirmation and store checks for the password step. The method returns at the first
     * failure, so the user sees one message per call.
     */
    public static boolean verifyInput(final TxtrActivity activity,
                                      final PasswordPolicy passwordPolicy,
                                      final String email,
                                      final String username,
                                      final String firstName,
                                      final String lastName,
                                      final PasswordEditView passwordInput,
                                      final String confirmedPasswordString,
                                      final boolean withStoreSelection,
                                      final UserNature userNature) {
        final String password = passwordInput.getPassword().toString();
        // The policy runs before any field check, but its result is only looked at after username
        // and email have passed. With a null policy the switch below is never reached, so the
        // passwordPolicy getters there need no null test.
        final int result = passwordPolicy != null ? passwordPolicy.verifyPassword(password, username, email, firstName, lastName) : PasswordPolicy.PASSWORD_OK;

        DialogInterface.OnClickListener okButtonBehaviour = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
            }
        };
        
        // One dialog is built up front and reused by whichever branch fails. Each branch sets its
        // texts, shows the dialog under its own fragment tag and returns at once, so it is shown
        // at most once per call.
        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(activity);
        dialog.setPositiveButton(R.string.buttonLabelOk, okButtonBehaviour);
        
        // trim() makes "   " count as empty and shows the username-empty dialog, whereas null
        // skips this check.
        if (username != null && username.trim().equals("")) {
            dialog.setTexts(R.string.messageTitleUsernameEmpty, R.string.messageUsernameEmpty); 
            dialog.show(activity.getSupportFragmentManager(), "UsernameEmptyErrorDialog");
            
            return false;
        }
        
        if (email != null && email.trim().equals(""))
        {
            dialog.setTexts(R.string.messageTitleEmailEmpty, R.string.messageEmailEmpty); 
            dialog.show(activity.getSupportFragmentManager(), "EmailEmptyErrorDialog");
            
            return false;
        }        

        // Syntax is checked only after the emptiness test, so "" is reported as empty rather than
        // invalid, and "a@localhost" fails here because the pattern needs a dotted domain.
        if (email != null && !isValidEmail(email))
        {
            dialog.setTexts(R.string.messageTitleEmailIncorrect, R.string.messageEmailIncorrect);  
            dialog.show(activity.getSupportFragmentManager(), "EmailInvalidErrorDialog");

            return false;
        }

        // Policy failures put an error message and focus on the password field instead of opening
        // a dialog. The length and character-class messages are filled from the policy's own
        // limits; a minimum length of 8 puts 8 into the hint.
        if (result != PasswordPolicy.PASSWORD_OK) {
            // an unknown policy result is accepted without the further checks
            switch(result)
            {
            case PasswordPolicy.PASSWORD_EMPTY:
                passwordInput.setError(activity.getString(R.string.messagePasswordEmpty));
                passwordInput.requestFocus();
                return false;
            case PasswordPolicy.PASSWORD_TOO_SHORT:
                passwordInput.setError(activity.getString(R.string.hintPasswordLength, passwordPolicy.getMinimumLength()));
                passwordInput.requestFocus();
                return false;
            case PasswordPolicy.PASSWORD_CONTAINS_USERNAME:
                passwordInput.setError(activity.getString(R.string.messageUsernamePartOfPassword));
                passwordInput.requestFocus();
                return false;
            case PasswordPolicy.PASSWORD_CONTAINS_REALNAME:
                passwordInput.setError(activity.getString(R.string.messageRealNamePartOfPassword));
                passwordInput.requestFocus();
                return false;
            case PasswordPolicy.PASSWORD_CONTAINS_EMAIL:
                passwordInput.setError(activity.getString(R.string.messageEmailPartOfPassword));
                passwordInput.requestFocus();
                return false;
            case PasswordPolicy.PASSWORD_VIOLATES_CHARACTER_CLASS_REQUIREMENTS:
                passwordInput.setError(activity.getString(R.string.hintPasswordTooFewCharacterTypes, passwordPolicy.getRequiredNumberOfCharacterClasses()));
                passwordInput.requestFocus();
                return false;
             }
        } else {
            // A null confirmation skips the comparison. The comparison is exact, so "Secret1" and
            // "secret1" do not match.
            if (confirmedPasswordString != null) {
                // check if passwords match
                if (!confirmedPasswordString.equals(password)) {
                
                    dialog.setTexts(R.string.messageTitlePasswordsDontMatch, R.string.messagePasswordsDontMatch);  
                    dialog.show(activity.getSupportFragmentManager(), "PasswordsDontMatchErrorDialog");

                    return false;
                } 
            }

            // Both a missing user nature and one without a name count as no store selected.
            if (withStoreSelection && (userNature == null || userNature.getName() == null)) {
                            
                dialog.setTexts(R.string.storeSelection, R.string.errorStoreNotSelected);  
                dialog.show(activity.getSupportFragmentManager(), "StoreNotSelectedErrorDialog");

                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in a fixed order: new email blank, repetition blank, password blank, syntax of
     * both addresses, the two addresses equal, and the new address different from the current one.
     * Each nested else runs only after the check before it has passed, so at most one dialog
     * appears, and every failing path falls through to the final return false.
     */
    public static boolean verifyChangeEmailInput(final TxtrActivity activity,
                                                 final String currentUserEmail,
                                                 final String newEmail,
                                                 final String newEmailRepetition,
                                                 final String password) {
        DialogInterface.OnClickListener okButtonBehaviour = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                 dialog.dismiss();
            }
        };
        
        TxtrAlertDialogFragment dialog = new TxtrAlertDialogFragment(activity);
        dialog.setPositiveButton(R.string.buttonLabelOk, okButtonBehaviour);
        
        // checking if new email is empty
        if (newEmail != null && newEmail.trim().equals(""))
        {
            dialog.setTexts(R.string.change_email_message_title_new_email_empty, R.string.change_email_message_new_email_empty); 
            dialog.show(activity.getSupportFragmentManager(), "NewEmailEmptyErrorDialog");
            
        } else {        
            // checking if repetition of new email is empty
            if (newEmailRepetition != null && newEmailRepetition.trim().equals(""))
            {
                dialog.setTexts(R.string.change_email_message_title_new_email_retype_empty, R.string.change_email_message_new_email_retype_empty); 
                dialog.show(activity.getSupportFragmentManager(), "NewEmailRepetitionEmptyErrorDialog");
                
            } else {
                // checking if password is empty
                if (password != null && password.trim().equals(""))
                {
                    dialog.setTexts(R.string.change_email_message_title_password_empty, R.string.change_email_message_password_empty); 
                    dialog.show(activity.getSupportFragmentManager(), "PasswordEmptyErrorDialog");
                        
                } else {
            
                    // checking if is a valid email
                    if (!isValidEmail(newEmail) || !isValidEmail(newEmailRepetition))  
                    {
                        dialog.setTexts(R.string.change_email_message_email_title_syntax_error, R.string.change_email_message_email_syntax_error); 
                        dialog.show(activity.getSupportFragmentManager(), "EmailSyntaxErrorDialog");
                    } else {
                
                        // checking if new email and repetition values are the same
                        if (!newEmail.equals(newEmailRepetition))
                        {
                            dialog.setTexts(R.string.change_email_message_title_addresses_dont_match, R.string.change_email_message_addresses_dont_match); 
                            dialog.show(activity.getSupportFragmentManager(), "NewEmailsDontMatchErrorDialog");
            
                        } else {
                    
                            // checking if new email and current email are the same
                            if (currentUserEmail != null && newEmail.equals(currentUserEmail))
                            {
                                // A null current email skips this check. The comparison is exact,
                                // so an address that differs only in letter case counts as new.
                                dialog.setTexts(R.string.change_email_message_title_new_email_same_as_current_email, R.string.change_email_message_new_email_same_as_current_email); 
                                dialog.show(activity.getSupportFragmentManager(), "NewEmailsSameAsCurrentEmailErrorDialog");
                        
                            } else {               
                                //return true after all verifications 
                                return true;
                            }
                        }
                    }
                }    
            }
        }
        return false;
    }
    
    public static boolean isValidEmail(String email) {
        boolean isValid = false;

        String expression = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }
    
    /**
     * Looks for an address in this order: the current user's email; the service's stored email
     * address, only if the first lookup throws; the user name, if the result so far is null or
     * empty; and defaultAddress, if the user name is also null or empty or the service is null.
     */
    public static String extractMailAddress(UserService userService, String defaultAddress) {
    	String mailaddress = null;
    	try {
			// A null userService throws here and the exception is caught, which leaves mailaddress
			// null so the default applies below. If getEmail returns null without throwing,
			// getEmailAddress is never tried and the user-name fallback is used instead.
			mailaddress = userService.getUser().getEmail();
		} catch (Exception e) {
			if (userService != null) {
				mailaddress = userService.getEmailAddress();
			}
		}
    	// An empty user email with user name "reader1" returns "reader1". If both are empty,
    	// defaultAddress is returned, even when it is null.
    	if (userService == null || mailaddress == null || mailaddress.length() <= 0) {
			if (userService == null || userService.getUserName() == null || userService.getUserName().length() <= 0) {
				mailaddress = defaultAddress;
			} else {
				mailaddress = userService.getUserName();
			}
		}
    	return mailaddress;
    }
}

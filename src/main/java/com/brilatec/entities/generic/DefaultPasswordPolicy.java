/*
 * Scores and validates passwords against a configurable policy. The constructor and setters turn
 * two comma-separated strings into boolean flags. The rules string enables checks against the
 * username, the e-mail local part and the real name. The supported-classes string enables the
 * character classes that count toward the class requirement. verifyPassword runs its checks in a
 * fixed order and returns the code of the first one that fails;
 * checkCharacterClassGuidelineCompliance is the last check. calculatePasswordStrength uses none of
 * those flags, only the minimum length: it adds and subtracts points from per-character counts,
 * clamps them to 0..100 and maps them to a weak, medium or strong constant.
 */
package com.brilatec.entities.generic;

import com.brilatec.entities.PasswordPolicy;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class DefaultPasswordPolicy implements PasswordPolicy {

    /**
     * Tokens recognized in the supported-classes string; a token must equal one of these exactly,
     * case included.
     */
    public static final String CHARACTER_CLASS_DIGIT = "DIGIT";
    public static final String CHARACTER_CLASS_SPECIAL = "SPECIAL";
    public static final String CHARACTER_CLASS_CHAR = "CHAR";
    public static final String CHARACTER_CLASS_UPCASE_CHAR = "UPCASE_CHAR";
    /**
     * Tokens recognized in the rules string, matched exactly like the class tokens; any other
     * token is ignored.
     */
    private static final String RULE_NO_USERNAME = "NO_USERNAME";
    private static final String RULE_NO_EMAIL = "NO_EMAIL";
    private static final String RULE_NO_REAL_NAME = "NO_REAL_NAME";
    
    /**
     * Used twice: verifyPassword rejects shorter passwords, and calculatePasswordStrength counts
     * reaching it as one scoring requirement.
     */
    private int mMinimumLength;
    private int mRequiredNumberOfCharacterClasses;
    /**
     * Raw comma-separated list; the four mSupports flags below are derived from it, and its entry
     * count is used directly by checkCharacterClassGuidelineCompliance.
     */
    private String mSupportedCharacterClasses = "";
    /**
     * These three flags are written only by parseRules and resetRules.
     */
    private boolean mPasswordShouldNotContainUsername = false;
    private boolean mPasswordShouldNotContainEmail = false;
    private boolean mPasswordShouldNotContainRealName = false;
    private String mRules;
    private boolean mSupportsCharacterClassChar = false;
    private boolean mSupportsCharacterClassUppercaseChar = false;
    private boolean mSupportsCharacterClassDigit = false;
    private boolean mSupportsCharacterClassSpecialChar = false;
    
    /**
     * Each pattern is matched against a single character, and each is compiled anew on every
     * strength calculation.
     */
    private final String REGEX_UPPERCASE = "[A-Z]";
    private final String REGEX_LOWERCASE = "[a-z]";
    private final String REGEX_NUMBER = "[0-9]";
    /**
     * Anything that is not an ASCII letter, digit or underscore counts as special, including
     * non-ASCII characters; an underscore falls into no class in the strength loop.
     */
    private final String REGEX_SPECIALCHARACTER = "[^A-Za-z0-9_]";
    /**
     * Matches every digit and every character the special pattern matches, so inside the strength
     * loop only the position test decides whether a bonus is counted.
     */
    private final String REGEX_SYMBOLSINMIDDLE = "[^A-Za-z_]|[0-9]";
    
    /**
     * Slid over in windows of three characters; because the digit string ends with 0 again, "890"
     * is also a window.
     */
    private final String SEQUENTIAL_LETTER = "abcdefghijklmnopqrstuvwxyz";
    private final String SEQUENTIAL_NUMBER = "01234567890";
    private final String SEQUENTIAL_SYMBOLS = "=!\"\u00c2\u00a7$%&/()=";
    
    /**
     * rules and supportedCharacterClasses must be non-null because both are split with
     * StringTokenizer; the two parse calls touch separate flags, so their order does not matter.
     */
    public DefaultPasswordPolicy(int minimumLenght, int requiredNumberOfCharacterClasses,
            String supportedCharacterClasses, String rules) {
        mMinimumLength = minimumLenght;
        mRequiredNumberOfCharacterClasses = requiredNumberOfCharacterClasses;
        mSupportedCharacterClasses = supportedCharacterClasses;
        mRules = rules;

        parseRules(mRules);
        parseSupportedCharacterClasses(mSupportedCharacterClasses);
        
    }

    @Override
    public int getMinimumLength() {
        return mMinimumLength;
    }

    public void setMinimumLength(int minimumLength) {
        mMinimumLength = minimumLength;
    }    
    
    /**
     * The parse step clears all four class flags before setting any, so classes dropped from the
     * new string stop counting.
     */
    public void setSupportedCharacterClasses(String supportedCharacterClass) {
        mSupportedCharacterClasses = supportedCharacterClass;
        parseSupportedCharacterClasses(getSupportedCharacterClasses());
    }
    
    public String getRules() {
        return mRules;
    }
    
    /**
     * parseRules clears the previous rule flags first, so the new string fully replaces the old
     * rules.
     */
    public void setRules (String rules) {
        mRules = rules;
        parseRules(mRules);
    }
    
    @Override
    public int getRequiredNumberOfCharacterClasses() {
        return mRequiredNumberOfCharacterClasses;
    }

    @Override
    public String getSupportedCharacterClasses() {
        return mSupportedCharacterClasses;
    }
    
    /**
     * Worked example for "Abc12!" with a minimum length of 6 or less. Bonuses: length 24,
     * uppercase 10, lowercase 8, digits 8, symbol 6, middle digits 4, and all five requirements
     * 10, for 80. Penalties: consecutive "bc" -2, consecutive "12" -2, sequence "abc" -3. The
     * total is 73, which maps to strong.
     */
    @Override
    public int calculatePasswordStrength(String password) {
        int passwordLength = password.length();
        int foundUppercaseLetters = 0;
        int foundLowercaseLetters = 0;
        int foundNumbers = 0;
        int foundSpecialChars = 0;
        int foundSymbolsInMiddle = 0;
        
        Pattern uppercasePattern = Pattern.compile(this.REGEX_UPPERCASE);
        Pattern lowercasePattern = Pattern.compile(this.REGEX_LOWERCASE);
        Pattern numberPattern = Pattern.compile(this.REGEX_NUMBER);
        Pattern symbolsInMiddlePattern = Pattern.compile(this.REGEX_SYMBOLSINMIDDLE);
        Pattern specialCharactersPattern = Pattern.compile(this.REGEX_SPECIALCHARACTER);
        
        for (int i = 0; i < password.length(); i++) {
            char thisChar = password.charAt(i);
            // A space adds to nothing here but still counts in passwordLength, so it raises the
            // length score and the letters-only or digits-only penalty.
            if (thisChar == 32) {
                continue; // Exclude Unicode for spaces
            } else if (uppercasePattern.matcher(String.valueOf(thisChar)).matches()) {
                foundUppercaseLetters++;
            } else if (lowercasePattern.matcher(String.valueOf(thisChar)).matches()) {
                foundLowercaseLetters++;
            } else if (numberPattern.matcher(String.valueOf(thisChar)).matches()) {
                foundNumbers++;
                // Digits anywhere except the first or last position earn the middle bonus: "a1b"
                // counts its 1, "1ab" does not.
                if (symbolsInMiddlePattern.matcher(String.valueOf(thisChar)).matches()) {
                    if (i > 0 && i < (password.length() - 1)) {
                        foundSymbolsInMiddle++;
                    }
                }
            } else if (specialCharactersPattern.matcher(String.valueOf(thisChar)).matches()) {
                foundSpecialChars++;
                // The same position rule applies to special characters; "!" in "ab!" is last and
                // gets no bonus.
                if (symbolsInMiddlePattern.matcher(String.valueOf(thisChar)).matches()) {
                    if (i > 0 && i < (password.length() - 1)) {
                        foundSymbolsInMiddle++;
                    }
                }
            }
        }

        int passwordStrengthPoints = 0;
        passwordStrengthPoints += passwordLenghtScore(passwordLength);
        passwordStrengthPoints += uppercaseLettersScore(passwordLength, foundUppercaseLetters);
        passwordStrengthPoints += lowercaseLettersScore(passwordLength, foundLowercaseLetters);
        passwordStrengthPoints += numbersScore(passwordLength, foundNumbers);
        passwordStrengthPoints += symbolsScore(foundSpecialChars);
        passwordStrengthPoints += numbersAndSymbolsInMiddleScore(foundSymbolsInMiddle);
        
        // There are five possible requirements: length, uppercase, lowercase, digit and special.
        // requirementsScore adds points only when at least four are met.
        int foundRequirements = 0;
        if (passwordLength >= getMinimumLength()) { foundRequirements++; }
        if (foundUppercaseLetters > 0) { foundRequirements++; }
        if (foundLowercaseLetters > 0) { foundRequirements++; }
        if (foundNumbers > 0) { foundRequirements++; }
        if (foundSpecialChars > 0) { foundRequirements++; }
        
        // Score 4 or more for matched requirements
        int requirementsScore = requirementsScore(foundRequirements);
        passwordStrengthPoints += requirementsScore;
        
        // Checking for repetitive characters to reduce points
        int repeatedCharactersFounds = evaluateRepeatedCharacters(password);
        passwordStrengthPoints -= repeatedCharactersFounds;
        
        // The penalty applies when letters are present but no digits or specials; "password" loses
        // 8. A password made only of spaces matches neither branch.
        if (((foundUppercaseLetters + foundLowercaseLetters > 0)) && (foundNumbers == 0) && (foundSpecialChars == 0)) {
            // Letters only
            passwordStrengthPoints -= passwordLength;
        }
        if (((foundUppercaseLetters + foundLowercaseLetters) == 0) && (foundNumbers > 0) && (foundSpecialChars == 0)) {
            // Numbers only
            passwordStrengthPoints -= passwordLength;
        }
        
        // Reducing Points for consecutive letters, uppercase letters, lowercase letters, numbers
        int consecutiveUppercaseLettersFounds = evaluateConsecutiveCharactersForMatches(password, this.REGEX_UPPERCASE);
        // Each call counts adjacent pairs in one class; consecutiveLettersScore doubles the count,
        // so "ABCD" loses 6 for uppercase.
        passwordStrengthPoints -= consecutiveLettersScore(consecutiveUppercaseLettersFounds);
        
        int consecutiveLowercaseLettersFounds = evaluateConsecutiveCharactersForMatches(password, this.REGEX_LOWERCASE);
        passwordStrengthPoints -= consecutiveLettersScore(consecutiveLowercaseLettersFounds);
       
        int consecutiveNumbersFounds = evaluateConsecutiveCharactersForMatches(password, this.REGEX_NUMBER);
        passwordStrengthPoints -= consecutiveLettersScore(consecutiveNumbersFounds);
        
        // Reducing Points each time a Sequential Char, Number or Symbol is found
        int sequentialLettersFounds = evaluateCharacterSequencesWithSequence(password, this.SEQUENTIAL_LETTER);
        // Each distinct three-character window of a sequence found in the password, forward or
        // reversed, costs 3 points.
        passwordStrengthPoints -= sequentialLettersScore(sequentialLettersFounds);
        
        int sequentialNumbersFounds = evaluateCharacterSequencesWithSequence(password, this.SEQUENTIAL_NUMBER);
        passwordStrengthPoints -= sequentialLettersScore(sequentialNumbersFounds);
        
        int sequentialSymbolsFounds = evaluateCharacterSequencesWithSequence(password, this.SEQUENTIAL_SYMBOLS);
        passwordStrengthPoints -= sequentialLettersScore(sequentialSymbolsFounds);
        
        // Clamping keeps the value inside 0..100, so passwordStrength always receives a bounded
        // score.
        passwordStrengthPoints = Math.max(0, passwordStrengthPoints);
        passwordStrengthPoints = Math.min(100, passwordStrengthPoints);
        
        
        return passwordStrength(passwordStrengthPoints);
    }

    /* Points Methods */
    private int passwordLenghtScore(int passwordLength) {
        return (passwordLength * 4);
    }
    /**
     * The bonus is based on the number of characters that are not uppercase. A length of 8 with 2
     * uppercase gives 12; no uppercase, or all uppercase, gives 0.
     */
    private int uppercaseLettersScore(int passwordLength, int count) {    
        int uppercaseLettersScore = 0;
        if (count > 0 && count < passwordLength) {
            uppercaseLettersScore = ((passwordLength - count) * 2);
        }
        return uppercaseLettersScore;
    }
    private int lowercaseLettersScore(int passwordLength, int count) {    
        int lowercaseLettersScore = 0;
        if (count  > 0 && count < (passwordLength)) {
            lowercaseLettersScore = ((passwordLength - count) * 2);
        }  
        return lowercaseLettersScore;
    }
    /**
     * No points when every character is a digit; otherwise 4 per digit.
     */
    private int numbersScore(int passwordLength, int count) {
        int numbersScore = 0;
        if (count < passwordLength) {
            numbersScore = ((count) * 4);
        }  
        return numbersScore;
    }
    
    private int symbolsScore(int count) {  
        return (count * 6);
    }
    
    private int numbersAndSymbolsInMiddleScore(int count) {
        return (count * 2);
    }
    
    /**
     * Four requirements give 8 and five give 10; three or fewer give 0.
     */
    private int requirementsScore(int count) {
        int matchedCountForScoring = 4;
        int requirementsScore = 0;
        if (count >= matchedCountForScoring) {
            requirementsScore = count * 2;
        }  
        return requirementsScore;
    }
    
    private int consecutiveLettersScore(int count) {
        return (count * 2);
    }
    
    private int sequentialLettersScore(int count) {
        return (count * 3);
    }
    
    
    
    /**
     * Compares every character with every other identical character (case-sensitive), adding
     * length divided by distance. When character i has a repeat, the whole running total is
     * divided by the remaining unique count and rounded up. For "aa": i=0 adds 2, and ceil(2/1)=2;
     * i=1 adds 2 more, the unique count is 0, so ceil(4)=4 is returned.
     */
    private int  evaluateRepeatedCharacters(String password) {
        double repeatedIncrement = 0;
        int numberRepeatedChars = 0;

        for (int i = 0; i < password.length(); i++) {
            boolean repeatedCharExists = false;
            
            for (int j = 0; j < password.length(); j++) {
                if (i != j && password.charAt(i) == password.charAt(j)) {
                    repeatedCharExists = true;
                    repeatedIncrement += Math.abs((double)password.length()
                            / (j > i ? (j - i) : (i - j)));
                }
            }
            if (repeatedCharExists) {
                numberRepeatedChars++;
                double numberUniqueChars = password.length() - numberRepeatedChars;
                if (numberUniqueChars != 0.0) {
                    repeatedIncrement = (Math.ceil(repeatedIncrement / numberUniqueChars));
                } else {
                    repeatedIncrement = (Math.ceil(repeatedIncrement));
                }
            }
        }
 
        return (int)repeatedIncrement;
    }
    
    
    /**
     * Counts adjacent pairs where both characters match the pattern, so a run of n matches adds
     * n-1; for uppercase, "ABcD" gives 1. A space or any other character breaks a run.
     */
    private int evaluateConsecutiveCharactersForMatches (String password, String matching) {
        int foundConsecutiveCharacters = 0;
        // The space starting value matches none of the three patterns used, so the first character
        // never forms a pair.
        char previousLetter = ' '; 
        int previousPosition = 0;
        Pattern regexPattern = Pattern.compile(matching);
        
        for (int i = 0; i < password.length(); i++) {
            char thisChar = password.charAt(i);
            
            if ((regexPattern.matcher(String.valueOf(thisChar)).matches())) {
                if (Pattern.compile(matching).matcher(String.valueOf(previousLetter)).matches()) {
                    if ((i - previousPosition) == 1) {
                        foundConsecutiveCharacters++;
                    }
                }
            }
            previousLetter = thisChar;
            previousPosition = i;
        }
        return foundConsecutiveCharacters;
    }
    
    /**
     * Each three-character window of the sequence is counted at most once, however often it
     * occurs, and the password is lowercased first. "abcd" gives 2 (abc, bcd) and "CBA" gives 1
     * through the reversed window.
     */
    private int evaluateCharacterSequencesWithSequence(String password, String sequence) {
        int score = 0;

        
        int passwordLength = password.length();
        String lowerPassword = password.toLowerCase();
        
        // Passwords shorter than three characters cannot contain a window and return 0.
        if (passwordLength > 2) {
            for (int i = 0; i <= sequence.length() - 3; i++) {
                String forwardSubSequence = sequence.substring(i, i + 3);
                String reverseSubSequence = new StringBuilder(forwardSubSequence).reverse().toString();
                
                if (lowerPassword.contains(forwardSubSequence) || lowerPassword.contains(reverseSubSequence)) {
                    score++;
                }
            }
        }

        return score;
    }

    
    /**
     * Boundaries are inclusive at the top of each band: 33 is weak, 34 is medium, 66 is medium and
     * 67 is strong.
     */
    private int passwordStrength(int strength) {
        int passwordStrength = PASSWORD_STRENGTH_NONE;
        
        if (strength <= 33) {
            passwordStrength = PASSWORD_STRENGTH_WEAK;
        } else if ((strength > 33) && (strength <= 66)) {
            passwordStrength = PASSWORD_STRENGTH_MEDIUM;
        } else if (strength > 66) {
            passwordStrength = PASSWORD_STRENGTH_STRONG;
        }
        
        return passwordStrength;
    }
        
        
    public void setRequiredNumberOfCharacterClasses(int requiredNumberOfCharacterClasses) {
        mRequiredNumberOfCharacterClasses = requiredNumberOfCharacterClasses;
    }

    /**
     * Checks run in order and only the first failure is reported, so an empty password never
     * reaches the name checks. password must be non-null because it is trimmed immediately.
     */
    @Override
    public int verifyPassword(String password, String username, String email,
            String firstName, String lastName) {
        int result = PASSWORD_OK;
        String emailPrefix = null;

        // Only the text before the first "@" is compared. An address without "@" leaves the prefix
        // null, and one starting with "@" gives an empty prefix; the e-mail check below skips
        // both.
        if (email != null && email.contains("@")) {
            emailPrefix = email.substring(0, email.indexOf("@"));
        }

        // A password of only whitespace reports empty rather than too short.
        if (password.trim().equals("")) {
            // empty password
            result = PASSWORD_EMPTY;
        } else if (password.length() < mMinimumLength) {
            // too short
            result = PASSWORD_TOO_SHORT;
        } else if (mPasswordShouldNotContainUsername && ((username != null) && (password.toLowerCase().contains(
                username.toLowerCase())))) {
            // contains the username
            result = PASSWORD_CONTAINS_USERNAME;
        }

        else if (mPasswordShouldNotContainEmail && emailPrefix != null && emailPrefix.length() > 0
                && password.toLowerCase().contains(emailPrefix.toLowerCase())) {
            // contains the local part of the e-mail address
            result = PASSWORD_CONTAINS_EMAIL;
        } 

        else if (mPasswordShouldNotContainRealName
                && ((firstName != null && firstName.length() > 0 && password.toLowerCase().contains(firstName.toLowerCase())) || (lastName != null && lastName.length() > 0 && password.toLowerCase().contains(
                        lastName.toLowerCase())))) {
            // contains the first or last name
            result = PASSWORD_CONTAINS_REALNAME;
        }

        else if (!checkCharacterClassGuidelineCompliance(password)) {
            // not enough character classes
            result = PASSWORD_VIOLATES_CHARACTER_CLASS_REQUIREMENTS;
        }

        return result;
    }

    /**
     * The flags are reset before tokenizing, so an empty rules string disables all three name
     * checks.
     */
    private void parseRules(String rules) {
        resetRules();
        StringTokenizer st = new StringTokenizer(rules, ",");

        while (st.hasMoreTokens()) {
            String rule = st.nextToken();

            if (rule.equals(RULE_NO_EMAIL)) {
                mPasswordShouldNotContainEmail = true;
            } else if (rule.equals(RULE_NO_REAL_NAME)) {
                mPasswordShouldNotContainRealName = true;
            } else if (rule.equals(RULE_NO_USERNAME)) {
                mPasswordShouldNotContainUsername = true;
            }
        }
    }

    private void resetRules() {
        mPasswordShouldNotContainEmail = false;
        mPasswordShouldNotContainRealName = false;
        mPasswordShouldNotContainUsername = false;
    }

    /**
     * Checks for compliance to required character classes.
     */
    public boolean checkCharacterClassGuidelineCompliance(String password) {
        // A required count below 1 leaves the password compliant without counting any classes.
        boolean compliant = true;
        if (getRequiredNumberOfCharacterClasses() >= 1) {
            // The entry count comes from split and includes tokens that
            // parseSupportedCharacterClasses did not recognize. With "CHAR,DIGIT" and 3 required,
            // the password needs 2 contained classes; with 2 required it also needs 2.
            if (getRequiredNumberOfCharacterClasses() > getSupportedCharacterClasses().split(",").length) {
                // if required number is greater than the number of supported
                // classes, all of them have to be contained
                if (parseContainedCharacterClasses(password) < getSupportedCharacterClasses().split(",").length) {
                    compliant = false;
                }
            } else {
                if (parseContainedCharacterClasses(password) < getRequiredNumberOfCharacterClasses()) {
                    compliant = false;
                }
            }

        }

        return compliant;
    }

    /**
     * Checks the password for the pre-defined character classes and counts them.
     */
    private int parseContainedCharacterClasses(String password) {
        // Each enabled class adds at most 1. The special class here is ASCII punctuation, which
        // includes the underscore but not spaces or non-ASCII symbols, so it differs from the
        // special pattern used in strength scoring.
        int numberOfContainedClasses = 0;

        if (mSupportsCharacterClassChar) {
            if (password.matches(".*[a-z].*")) {
                numberOfContainedClasses++;
            }
        }

        if (mSupportsCharacterClassUppercaseChar) {
            if (password.matches(".*[A-Z].*")) {
                numberOfContainedClasses++;
            }
        }

        if (mSupportsCharacterClassDigit) {
            if (password.matches(".*[0-9].*")) {
                numberOfContainedClasses++;
            }
        }

        if (mSupportsCharacterClassSpecialChar) {
            if (password.matches(".*[\\p{Punct}].*")) {
                numberOfContainedClasses++;
            }
        }
        return numberOfContainedClasses;
    }

    /**
     * Parsing will only result in new boolean values if the character class is actually supported. It will not be
     * checked if a character class is supported, but not included in the password.
     */
    private void parseSupportedCharacterClasses(String supportedCharacterClasses) {
        // The tokenizer reads only the argument string, so creating it before the reset does not
        // affect the result.
        StringTokenizer st = new StringTokenizer(supportedCharacterClasses, ",");
        resetSupportedCharacterClasses();

        while (st.hasMoreTokens()) {
            String characterClass = st.nextToken();

            if (characterClass.equals(CHARACTER_CLASS_CHAR)) {
                mSupportsCharacterClassChar = true;
            } else if (characterClass.equals(CHARACTER_CLASS_UPCASE_CHAR)) {
                mSupportsCharacterClassUppercaseChar = true;
            } else if (characterClass.equals(CHARACTER_CLASS_DIGIT)) {
                mSupportsCharacterClassDigit = true;
            } else if (characterClass.equals(CHARACTER_CLASS_SPECIAL)) {
                mSupportsCharacterClassSpecialChar = true;
            }

        }

    }

    private void resetSupportedCharacterClasses() {
        mSupportsCharacterClassChar = false;
        mSupportsCharacterClassUppercaseChar = false;
        mSupportsCharacterClassDigit = false;
        mSupportsCharacterClassSpecialChar = false;
    }
}

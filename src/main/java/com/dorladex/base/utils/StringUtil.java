/*
 * Static helpers for null-tolerant string handling: parsing integers, treating null, blank and the
 * literal "null" as empty, trimming chosen characters, replacing substrings, building date-range
 * strings and formatting an object's fields for logging. Many methods return a default or the
 * input itself on null rather than throwing, but several, such as isLatestCode, upFirstChar,
 * isNumber and getCurrentMonth, expect non-null input.
 */
package com.dorladex.base.utils;

import android.text.TextUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    public static final String PROTOCOL_TYPE_HTTP = "http://";

    public static final String PROTOCOL_TYPE_HTTPS = "https://";

    public static final String STRING_ZERO = "0";

    public static final String MONTH_FIRSTDAY = "01";

    public static final String HOURS_START = " 00:00:00";

    public static final String HOURS_END = " 23:59:59";

    /**
     * Whitespace anywhere is removed before parsing, so " 1 2 " gives 12; a value outside int
     * range passes isInt, but Integer.valueOf throws and the catch returns defaultValue.
     */
    public static Integer toInteger(Object srcStr, Integer defaultValue) {
        Integer result = defaultValue;
        try {
            if (srcStr == null || !isInt(srcStr)) {
                return result;
            }
            String tmp = srcStr.toString().replaceAll("(\\s)", "");
            if (tmp.length() > 0) {
                result = Integer.valueOf(tmp);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Keeps only the ASCII digits 0 to 9 in order and parses them, so "cat-0042x" gives 42 and a
     * minus sign is lost; no digits, or a null srcStr whose NullPointerException is caught, yields
     * defaultVal.
     */
    public static Integer parseCategoryId(Object srcStr, Integer defaultVal) {
        Integer result = defaultVal;
        try {
            char[] codeArray = srcStr.toString().toCharArray();
            StringBuilder catid = new StringBuilder();
            for (char code : codeArray) {
                if (code >= 48 && code <= 57) {
                    catid.append(code);
                }
            }
            result = toInteger(catid.toString(), defaultVal);
        } catch (Exception e) {

        }

        return result;
    }

    public static boolean isInt(Object srcStr) {
        if (srcStr == null) {
            return false;
        }
        String tmp = srcStr.toString().replaceAll("(\\s)", "");
        // An optional single leading minus and then one or more digits, matched against the whole
        // whitespace-free string; a plus sign or decimal point fails.
        Pattern p = Pattern.compile("([-]?[\\d]+)");
        Matcher m = p.matcher(tmp);
        return m.matches();
    }

    /**
     * True for null, blank, or "null" in any letter case, since nvl maps all of these to the empty
     * alt.
     */
    public static boolean isEmpty(Object srcStr) {
        return nvl(srcStr, "").trim().length() == 0
                || nvl(srcStr, "").equals("null");
    }

    public static String nvl(Object src, String alt) {
        return (src != null) ? nvl(src.toString(), alt) : alt;
    }

    public static String nvl(String srcStr, String objStr) {
        if (srcStr == null || srcStr.trim().length() == 0
                || "null".equalsIgnoreCase(srcStr.trim())) {
            return objStr;
        } else {
            return srcStr;
        }
    }

    /**
     * Compares case-insensitively after trimming both sides; null entries in strArr are skipped,
     * and a null or blank str never matches.
     */
    public static boolean isIn(String str, String[] strArr) {
        boolean flag = false;
        if (str == null || str.trim().equals("") || strArr == null) {
            return flag;
        }
        for (int i = 0; i < strArr.length; i++) {
            if (strArr[i] != null) {
                if (str.trim().equalsIgnoreCase(strArr[i].trim())) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built per call, using the default locale and time zone; an
        // invalid pattern throws IllegalArgumentException.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(date);
    }

    /**
     * The time of day of currDate is kept on both dates. For the 15th of a 30-day month at 10:00,
     * the day is set to the 1st, one month on lands on the 1st of the next month, and one day back
     * gives the 30th, each at 10:00.
     */
    public static Date[] getCurrentMonth(Date currDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currDate);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date fromDate = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date toDate = cal.getTime();
        return new Date[]{fromDate, toDate};
    }

    public static String[] getCurrentDay(String currDate) {
        return new String[]{currDate + HOURS_START, currDate
                + HOURS_END};
    }

    /**
     * For a value of the form Y-M-D, keeps "Y-M-" and appends "01 00:00:00" and daysOfMonth plus "
     * 23:59:59"; daysOfMonth is not zero-padded, so 9 gives "Y-M-9", and with no '-' the prefix is
     * empty.
     */
    public static String[] getCurrentMonth(String currDate,
                                           int daysOfMonth) {
        int lastIndex = currDate.lastIndexOf("-");
        String yearAndMonth = currDate.substring(0, lastIndex + 1);
        return new String[]{yearAndMonth + MONTH_FIRSTDAY
                + HOURS_START, yearAndMonth + daysOfMonth
                + HOURS_END};
    }

    public static String trim(Object srcStr) {
        String dScrStr = null;
        if (srcStr != null) {
            dScrStr = srcStr.toString().trim();

        }
        return dScrStr;
    }

    /**
     * Scans left to right without overlapping matches: replacing "aa" in "aaa" with "b" gives
     * "ba". A null originalStr returns "", and a null or empty target or a null replacement
     * returns the input unchanged.
     */
    public static String replaceString(String originalStr, String beReplaceSubStr,
                                       String replaceSubStr) {

        StringBuffer tmpStr = new StringBuffer();
        int spos = 0;
        int epos;

        if (originalStr == null) {
            originalStr = "";
        } else {
            if ((beReplaceSubStr == null) || (beReplaceSubStr.length() == 0) || (replaceSubStr == null)) {
                return originalStr;
            }

            while (true) {
                epos = originalStr.indexOf(beReplaceSubStr, spos);
                if (epos != -1) {
                    tmpStr.append(originalStr.substring(spos, epos));
                    tmpStr.append(replaceSubStr);
                    spos = epos + beReplaceSubStr.length();
                } else {
                    break;
                }
            }
            if (spos < originalStr.length()) {
                tmpStr.append(originalStr.substring(spos));
            }
            originalStr = new String(tmpStr);
        }
        return originalStr;
    }

    /**
     * Compares the last six digits of two version codes.
     */
    public static boolean isLatestCode(String currCode, String dbVersionCode) {
        // Only the last six characters are parsed in base 10, so "10123457" against "9123456"
        // compares 123457 > 123456 and gives true, while equal suffixes give false; a code shorter
        // than six throws StringIndexOutOfBoundsException and non-digits throw
        // NumberFormatException.
        int currCodeInt = Integer.parseInt(
                currCode.substring(currCode.length() - 6, currCode.length()), 10);
        int dbVersionCodeInt = Integer
                .parseInt(dbVersionCode.substring(dbVersionCode.length() - 6, dbVersionCode.length()), 10);
        return currCodeInt > dbVersionCodeInt;
    }


    static public boolean isNull(byte[] array) {
        return (array == null || array.length == 0);
    }

    public static boolean isNull(Collection<?> col) {
        return (col == null || col.isEmpty());
    }

    public static boolean isNull(Object[] array) {
        return (array == null || array.length == 0);
    }

    /**
     * Unlike nvl, only the exact lowercase "null" counts here; "NULL" is not treated as null.
     */
    static public boolean isNull(String value) {
        return (value == null || value.trim().length() == 0
                || "null".equals(value));
    }

    /**
     * Strips only leading spaces, carriage returns and tabs; a line feed or any other character
     * stops the scan.
     */
    public static String trimLeft(String input) {
        int i = 0;
        if (input == null || input.length() <= 0) {
            return input;
        }
        for (i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != 0x20 && c != 0x0D && c != 0x09) {
                break;
            }
        }
        if (i > 0) {
            input = input.substring(i);
        }
        return input;
    }

    /**
     * Strips leading blanks and some placeholder characters, but keeps leading
     * line feeds and ideographic spaces.
     */
    public static String trimLeftExceptLine(String input) {
        int i = 0;
        if (input == null || input.length() <= 0) {
            return input;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int m = (int) c;
            if (c == 0x20 || c == 0x0D || c == 0x09) {
                continue;
            }
            if (c == 0x0A || m == 0x3000) {
                stringBuilder.append(c);
                continue;
            }
            if (m == 0xE0B9 || m == 0xE0C1 || m == 0xE0BB || m == 0xE0BC
                    || m == 0x25A1 || m == 0x9648 || m == 0xE0BE) {
                continue;
            }
            break;
        }
        // When the first character already stops the scan, i is 0 and input comes back as is; for
        // example " \n\tab" keeps the line feed and gives "\nab".
        if (i > 0) {
            stringBuilder.append(input.substring(i));
            input = stringBuilder.toString();
        }
        return input;
    }

    public static String trimLeft(String str, char trimCh) {
        if (str == null) {
            return null;
        }

        // A space trims both ends, and every character up to U+0020, through String.trim, not just
        // leading spaces.
        if (trimCh == ' ') {
            return str.trim();
        }

        int st = 0;
        int len = str.length();
        int off = 0;
        char[] val = str.toCharArray();
        while ((st < len) && (val[off + st] == trimCh)) {
            st++;
        }
        if ((st > 0) || (len < str.length())) {
            str = str.substring(st, len);
        }
        return str;
    }

    public static String trimRight(String str, char trimCh) {
        if (str == null) {
            return null;
        }

        if (trimCh == ' ') {
            return str.trim();
        }

        int st = 0;
        int len = str.length();
        int off = 0;
        char[] val = str.toCharArray();
        // len shrinks while the last remaining char equals trimCh, and st stays 0, so "xxaxx" with
        // 'x' gives "xxa".
        while ((st < len) && (val[off + len - 1] == trimCh)) {
            len--;
        }
        if ((st > 0) || (len < str.length())) {
            str = str.substring(st, len);
        }
        return str;
    }

    /**
     * Example: "xxaxx" with 'x' loses both runs and gives "a"; with ' ' both calls reduce to
     * String.trim.
     */
    public static String trim(String str, char trimCh) {
        return trimRight(trimLeft(str, trimCh), trimCh);
    }

    public static String convertSeparator(String path) {
        String newpath = path;
        if (!isNull(newpath)) {
            newpath = newpath.replace('\\', '/');
            newpath = newpath.replaceAll("//", "/");
        }
        return newpath;
    }

    public static boolean startWithHTTPProtocol(String str) {
        return !isNull(str) && (str.startsWith(PROTOCOL_TYPE_HTTP) || str.startsWith(PROTOCOL_TYPE_HTTPS));
    }

    /**
     * True only when the pattern removes nothing, that is when no character is an ideograph in
     * that range, a digit, hyphen, underscore, whitespace or word character; "@#!" and "" give
     * true, "a@" gives false, and null throws.
     */
    public static boolean isConSpeCharacters(String string) {
        String judgeChar = string.replaceAll("[\u4E00-\u9FA5]*\\d*-*_*\\s*\\w*", "");
        return judgeChar.length() == string.length();
    }

    public static String toString(Object obj) {
        if (obj == null)
            obj = "";
        return obj.toString().trim();
    }

    /**
     * Lists only the object's own non-static fields, not inherited ones, whose type is int, float,
     * double, boolean, their wrappers or String, one per line as "-name:type,value", with String
     * shown as "string"; a null object throws NullPointerException.
     */
    @SuppressWarnings("rawtypes")
    public static String stringFormat(Object object) {
        Class clazz = object.getClass();
        Field[] fields = clazz.getDeclaredFields();
        StringBuffer sb = new StringBuffer();
        sb.append(clazz.getName() + "\n");
        AccessibleObject.setAccessible(fields, true);
        try {
            for (Field field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    String strTypeName = field.getType().getName();
                    if (strTypeName.equals("int") || strTypeName.equals("java.lang.Integer")
                            || strTypeName.equals("float") || strTypeName.equals("java.lang.Float")
                            || strTypeName.equals("double") || strTypeName.equals("java.lang.Double")
                            || strTypeName.equals("boolean") || strTypeName.equals("java.lang.Boolean")
                            || strTypeName.equals("java.lang.String")) {
                        strTypeName = strTypeName.equals("java.lang.String") ? "string"
                                : strTypeName;
                        sb.append("-" + field.getName() + ":" + strTypeName
                                + "," + field.get(object) + "\n");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Takes the text after the last '.', so a nested class keeps its outer name with '$', as in
     * "Outer$Inner".
     */
    public static String getName(Class<?> clazz) {
        StringBuffer sBuffer = new StringBuffer(clazz.getName());
        return sBuffer.substring(sBuffer.lastIndexOf(".") + 1);
    }

    /**
     * An empty string throws StringIndexOutOfBoundsException at charAt(0), and null throws
     * NullPointerException; lowFirstChar behaves the same way.
     */
    public static String upFirstChar(String in) {
        String result = null;
        StringBuffer sBuffer = new StringBuffer(in);
        sBuffer.replace(0, 1, String.valueOf(Character.toUpperCase(sBuffer.charAt(0))));
        result = sBuffer.toString();
        return result;
    }

    public static String lowFirstChar(String in) {
        String result = null;
        StringBuffer sBuffer = new StringBuffer(in);
        sBuffer.replace(0, 1, String.valueOf(Character.toLowerCase(sBuffer.charAt(0))));
        result = sBuffer.toString();
        return result;
    }

    public static String toUpperCase(Object obj) {
        return toString(obj).toUpperCase();
    }

    public static String toLowerCase(Object obj) {
        return toString(obj).toLowerCase();
    }

    /**
     * An invalid regex, a bad replacement or a null str is caught and yields "" rather than the
     * input.
     */
    public static String replaceAll(String str, String regularExpression,
                                    String replacement) {
        String result = "";
        try {
            result = str.replaceAll(regularExpression, replacement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Accepts an optional sign with digits, digits with a fraction, or a bare fraction such as
     * ".5"; "5." and exponents are rejected, and null throws.
     */
    public static boolean isNumber(String str) {
        return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$");
    }

    public static boolean charIsNumber(char charStr) {
        return Character.isDigit(charStr);
    }

    /**
     * A null or empty source returns null; with length 3, "abcdef" becomes "abc...", so the result
     * can be three characters longer than length, and a negative length throws.
     */
    public static String limitStringLength(int length, String source) {
        String des = null;
        if (!TextUtils.isEmpty(source)) {
            if (source.length() > length) {
                StringBuffer desBuff = new StringBuffer();
                desBuff.append(source.substring(0, length)).append("...");
                des = desBuff.toString();
            } else {
                des = source;
            }
        }

        return des;
    }

}

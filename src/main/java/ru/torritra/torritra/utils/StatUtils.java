/*
 * Signs request values by handing them to HashUtils.md5; callers join the values with "|" first,
 * as ViewersReporter does.
 */
package ru.torritra.torritra.utils;

/**
 * Signature of the statistics requests: the hex MD5 of the "|"-joined values.
 */
public final class StatUtils {

    public static final StatUtils INSTANCE = new StatUtils();

    private StatUtils() {}

    public static String sign(String joinedValues) {
        return HashUtils.md5(joinedValues);
    }
}

/*
 * Decides whether an installed version string is older than the latest one by comparing their
 * dot-separated parts as numbers.
 */
package net.ralleria.roularta.rmgmagazine.utils;

public class VersioningUtils {


    /**
     * True only when the current version sorts strictly below the latest version.
     */
    public static boolean needsUpdate(String currentVersion, String latestVersion) {
        return compareVersions(currentVersion, latestVersion) < 0;
    }


    /**
     * Compares dot-separated version strings part by part; returns -1, 0 or 1.
     */
    private static int compareVersions(String version1, String version2) {
        int comparisonResult = 0;

        String[] version1Splits = version1.split("\\.");
        String[] version2Splits = version2.split("\\.");
        int maxLengthOfVersionSplits = Math.max(version1Splits.length, version2Splits.length);

        int i = 0;
        while (i < maxLengthOfVersionSplits) {
            if ((i < version1Splits.length) && (i < version2Splits.length)) {
                // Equal strings are skipped without being parsed. Unequal ones are parsed, so
                // "1.02" against "1.2" compares 2 with 2 and returns 0 at once.
                if (version1Splits[i].equals(version2Splits[i])) {
                    i++;
                } else {
                    // A part that is not an integer throws NumberFormatException.
                    return Integer.signum(Integer.valueOf(version1Splits[i]).compareTo((Integer.valueOf(version2Splits[i]))));
                }
            } else {
                // With an equal shared prefix, the version with more parts is the larger one. For
                // example, "1.2" against "1.2.0" gives -1.
                comparisonResult = Integer.signum(version1Splits.length - version2Splits.length);
                break;
            }
        }

        return comparisonResult;
    }
}

package com.ixravio.ion.provisioning;

/**
 * Reads the region that an access code carries. A regional access code starts with its numeric
 * region id, followed by a '-' and the code itself, e.g. "2-K7QX9M" belongs to region "2".
 * Codes without that prefix have to be looked up on the server (region discovery).
 */
public final class AccessCodeUtil {

    public static final char REGION_SEPARATOR = '-';

    private AccessCodeUtil() {
    }

    /**
     * @param accessCode the access code as entered
     * @return the region id the code carries
     * @throws IllegalArgumentException when the code carries no region
     */
    public static String decodeRegion(String accessCode) {
        if (accessCode == null) {
            throw new IllegalArgumentException("no access code");
        }
        String code = accessCode.trim();
        int separator = code.indexOf(REGION_SEPARATOR);
        if (separator <= 0 || separator == code.length() - 1) {
            throw new IllegalArgumentException("access code carries no region");
        }
        String region = code.substring(0, separator);
        for (int i = 0; i < region.length(); i++) {
            if (!Character.isDigit(region.charAt(i))) {
                throw new IllegalArgumentException("access code carries no region");
            }
        }
        return region;
    }
}

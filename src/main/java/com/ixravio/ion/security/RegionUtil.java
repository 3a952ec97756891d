package com.ixravio.ion.security;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for working with region values.
 */
public class RegionUtil {

    public static final String TAG = RegionUtil.class.getSimpleName();

    /**
     * Filters the set of ion server environments and regions
     * by the list of found environments and regions during
     * the security discovery process.
     *
     * @param foundEnvironments list of found environments and regions
     *                          as returned by the security discovery process.
     *                          Defaults to the full set of environments and regions
     *                          if enabled if this set is null or empty.
     */
    public static ArrayList<EnvRegionItem> filterRegionByFoundRegions(List<EnvRegionItem> foundEnvironments) {

        Logger.d(TAG, "filterRegionByFoundRegions");

        final BuildSettings.EnvironmentConfig allEnvironments =
                IonApplication.getInstance().getBuildSettings().getEnvironments();

        ArrayList<EnvRegionItem> regions = new ArrayList<>();
        for (String regionId : allEnvironments.getEnvironmentUrls(true).keySet()) {
            if (null != foundEnvironments && foundEnvironments.size() > 0) {
                for (EnvRegionItem item: foundEnvironments) {
                    // Matching ignores case and needs the same environment flag as the configured
                    // region.
                    if (item.environment && item.regionId.equalsIgnoreCase(regionId)) {
                        regions.add(new EnvRegionItem(true, regionId));
                    }
                }
            } else {
                regions.add(new EnvRegionItem(true, regionId));
            }
        }
        for (String regionId : allEnvironments.getEnvironmentUrls(false).keySet()) {
            if (regionId.equalsIgnoreCase("1")) {
                if (null != foundEnvironments && foundEnvironments.size() > 0) {
                    for (EnvRegionItem item: foundEnvironments) {
                        if (!item.environment && item.regionId.equalsIgnoreCase(regionId)) {
                            regions.add(new EnvRegionItem(false, regionId));
                        }
                    }
                } else {
                    regions.add(new EnvRegionItem(false, regionId));
                }
            }
        }

        return regions;
    }

    /**
     * Loads the full set of supported security regions.
     *
     * @return list of environment and regions currently supported.
     */
    public static ArrayList<EnvRegionItem> loadSupportedRegions() {
        Logger.d(TAG, "loadSupportedRegions");

        final BuildSettings.EnvironmentConfig allEnvironments =
                IonApplication.getInstance().getBuildSettings().getEnvironments();

        ArrayList<EnvRegionItem> regions = new ArrayList<>();
        // Add all regions.
        for (String regionId : allEnvironments.getEnvironmentUrls(true).keySet()) {
            regions.add(new EnvRegionItem(true, regionId));
        }
        for (String regionId : allEnvironments.getEnvironmentUrls(false).keySet()) {
            // Same "1" restriction as in filterRegionByFoundRegions, so the two methods agree when
            // nothing was found.
            if (regionId.equalsIgnoreCase("1")) {
                regions.add(new EnvRegionItem(false, regionId));
            }
        }

        return regions;
    }

    public static class EnvRegionItem {

        public final boolean environment;
        public final String regionId;

        public EnvRegionItem(boolean environment, String regionId) {
            this.environment = environment;
            this.regionId = regionId;
        }

        /**
         * Two items are equal when their environment flags match and their region ids match
         * ignoring case.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof EnvRegionItem)) {
                return false;
            }

            EnvRegionItem otherRegion = (EnvRegionItem)obj;
            return (environment == otherRegion.environment)
                    && regionId.equalsIgnoreCase(otherRegion.regionId);
        }

        @Override
        public int hashCode() {
            int prime = 31;
            int hash = ((environment) ? 1 : 0) * 10;
            return (Integer.parseInt(regionId) + hash) * prime;
        }
    }
}

package com.caltabex.networdmobileapp.model;

import java.util.Comparator;

/**
 *
 * BComparator Class
 * This class compares the distance between two results
 */
 class BComparator implements Comparator<Business> {
    @Override
    public int compare(Business lhs, Business rhs) {

        // The dist values must parse as doubles, or parseDouble throws. Ascending order puts the
        // nearest business first.
        double b1Dist = Double.parseDouble(lhs.getBDist());
        double b2Dist = Double.parseDouble(rhs.getBDist());

        return  Double.compare(b1Dist, b2Dist);
    }
}

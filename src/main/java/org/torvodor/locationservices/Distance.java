/*
 * Computes the great-circle distance between two points given in degrees, using the haversine
 * formula on a sphere of radius 6371 km; distanceInM just scales the kilometre result by 1000.
 */
package org.torvodor.locationservices;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class Distance {
        public double distanceInM(double lat1, double lng1, double lat2, double lng2)   {
            return distanceInKM(lat1,lng1,lat2,lng2)*1000;
        }

        public double distanceInKM(double lat1, double lng1, double lat2, double lng2) {
            double earthRadius = 6371; // in kilometers
            double dLat = toRadians(lat2-lat1);
            double dLng = toRadians(lng2-lng1);
            // For example, two equator points one degree of longitude apart give a ≈ 7.6e-5, c ≈
            // 0.01745 rad and about 111.2 km.
            double a = sin(dLat/2) * sin(dLat/2) +
                    cos(toRadians(lat1)) * cos(toRadians(lat2)) *
                            sin(dLng/2) * sin(dLng/2);
            double c = 2 * atan2(sqrt(a), sqrt(1-a));
            return (earthRadius * c);
        }

        private double toRadians(double degrees)
        {
            return PI * degrees / 180.0;
        }
}

package com.privivia.map;

import mil.nga.grid.features.Point;
import mil.nga.mgrs.MGRS;
import mil.nga.mgrs.utm.UTM;

/**
 * UTM and MGRS text of a WGS84 position, as MeteCoordenadas shows it for Graus 3 and 4.
 */
public class UtmCoordinateConversion {

	public String latLon2UTM(double latitude, double longitude) {
		return UTM.from(Point.point(longitude, latitude)).toString();
	}

	public String latLon2MGRUTM(double latitude, double longitude) {
		return MGRS.from(longitude, latitude).toString();
	}
}

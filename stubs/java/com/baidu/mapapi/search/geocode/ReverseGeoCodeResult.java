// Stand-in for Baidu's reverse-geocoding answer (point to address).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	ReverseGeoCodeResult() {
		error = ERRORNO.NO_ERROR;
	}
}

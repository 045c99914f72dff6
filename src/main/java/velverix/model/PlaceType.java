/*
 * Enum of place kinds whose toString returns each kind's label. All but TRANSPORT, OTHER and NONE
 * come in pairs of a plain kind and a geo kind whose label starts with "geo". Labels do not always
 * follow the constant name: TRANSPORT is "transit" and GEOOFFICE is "geowork".
 */
package velverix.model;

public enum PlaceType {

	HOME("home"), OFFICE("office"), TRANSPORT("transit"), OTHER("other"), GEOHOME(
			"geohome"), GEOOFFICE("geowork"), NONE("none"), UNIVERSITY(
			"university"), GEO_UNIVERSITY("geouniversity"), TRAIN_STATION(
			"train_station"), GEO_TRAIN_STATION("geotrainstation"), BUS_STATION(
			"bus_station"), GEO_BUS_STATION("geobusstation"), SHOPPING_MALL(
			"shopping_mall"), GEO_SHOPPING_MALL("geoshoppingmall"), SUPER_MARKET(
			"super_market"), GEO_SUPER_MARKET("geosupermarket"), RESTAURANT(
			"restaurant"), GEO_RESTAURANT("georestaurant"), CAFE("cafe"), GEO_CAFE(
			"geocafe"), SCHOOL("school"), GEO_SCHOOL("geoschool"), PARK("park"), GEO_PARK(
			"geopark"), BAR("bar"), GEO_BAR("geobar"), LIFE_STYLE("life_style"), GEO_LIFE_STYLE(
			"geolifestyle"), WORSHIP_PLACE("worship_place"), GEO_WORSHIP_PLACE(
			"geoworkshipplace"), CUSTOM_PLACE("customplace"), GEO_CUSTOM_PLACE(
			"geocustomplace");

	private final String label;

	PlaceType(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}

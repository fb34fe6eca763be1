/*
 * Holds either a user's profile (id, email, name, member and company ids, user type, GUID,
 * coordinates, activation flag) or a server error code and message, filled from a JSON response by
 * parseFromString. replaceUserTags fills "<user...>" placeholders in text from such a profile. It
 * then hands off to replaceUserLocation, which fills the location tags from the application-wide
 * current location and address rather than from the profile. With isSQL set, every substituted
 * value is wrapped as STRING{"..."}. An id of -1 marks an anonymous user.
 */
package com.solrafen.snappii.config;

import android.location.Address;
import android.location.Location;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserLoginInfo {
	/**
	 * Shared anonymous instance with id -1 and memberId "-1". Its public setters can change it for
	 * every holder.
	 */
	public static final UserLoginInfo EMPTY_USER;
	/**
	 * Placeholder tags that replaceUserTags and replaceUserLocation recognise and substitute.
	 */
	public static final String[] USER_VALUES;
	static {
		EMPTY_USER = new UserLoginInfo();
		EMPTY_USER.setId(-1);
		EMPTY_USER.setMemberId("-1");
		EMPTY_USER.setUserType("anonymous");
		EMPTY_USER.setName("");
		EMPTY_USER.setEmail("");
		USER_VALUES = new String[]  {
			"<user.userName>",
			"<user.emailAddress>",
			"<user.memberId>",
			"<user.guid>",
			"<user.userType>",
			"<user.location>",
			"<user.company>",
			"<user.companyId>",
			"<user.location.latitude>",
			"<user.location.longitude>",
			"<user.location.textAddress>",
			"<user.location.textAddress.city>",
			"<user.location.textAddress.country>",
			"<user.location.textAddress.region>",
			"<user.location.textAddress.zip>",
		};
	}
	
	/**
	 * Starts at -1, so a new instance counts as anonymous until setId is called.
	 */
	private Integer id = -1;
	/**
	 * Zero means no error code, as checked by hasError.
	 */
	private int errorCode;
	private String errorMessage;
    private String email = "";
    private String name = "";
    private String latitude = "";
    private String longitude = "";
    private String locationName = "";
	private String memberId = "";
	private String companyId = "";
	private String company = "";
	private String userType = "anonymous";
	private String userGuid = "";
	private boolean externalSystemUser = false;
	private boolean isActivated = true;
	
	public void setExternalSystemUser(boolean externalSystemUser) {
		this.externalSystemUser = externalSystemUser;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Deprecated
	public Integer getId() {
		return id;
	}

	/**
	 * Returns -1 instead of null when setId was given null, so callers get a primitive safely.
	 */
	public int getID() {
		return id == null ? -1 : id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLatitude() {
		return latitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public String getLongitude() {
		return longitude;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * A top-level "result" object is treated as an error response and only code and info are read
	 * from it. Otherwise "user" must hold id, email, name and a "location" object with latitude
	 * and longitude; Gson returns null for a missing key, so a missing required key throws.
	 * Optional keys that are absent leave the field defaults, such as "anonymous" for userType.
	 */
	public static UserLoginInfo parseFromString(String str) {
		UserLoginInfo loginInfo = new UserLoginInfo();
    	
        JsonParser parser = new JsonParser();
        JsonObject root = parser.parse(str).getAsJsonObject();
                
        if (root.has("result")) {
	        JsonObject result = root.get("result").getAsJsonObject();
	        
	        int code = result.get("code").getAsInt();
	        String value = result.get("info").getAsString();
	        
			loginInfo.setErrorCode(code);
			loginInfo.setErrorMessage(value);
		} else {
			JsonObject user = root.get("user").getAsJsonObject();
			
			int id = user.get("id").getAsInt();
			String email = user.get("email").getAsString();
			String name = user.get("name").getAsString();

			loginInfo.setId(id);
			loginInfo.setEmail(email);
			loginInfo.setName(name);
			
			if (user.has("userType")) {
				loginInfo.setUserType(user.get("userType").getAsString());
			}
			
			if (user.has("userGuid")) {
				loginInfo.setUserGuid(user.get("userGuid").getAsString());
			}
			
			if (user.has("memberId")) {
				loginInfo.setMemberId(user.get("memberId").getAsString());
			}

			if (user.has("company")) {
				loginInfo.setCompany(user.get("company").getAsString());
			}

			if (user.has("companyId")) {
				loginInfo.setCompanyId(user.get("companyId").getAsString());
			}

			JsonObject locationObj = user.get("location").getAsJsonObject();

			String latitude = locationObj.get("latitude").getAsString();
			String longitude = locationObj.get("longitude").getAsString();
			loginInfo.setLatitude(latitude);
			loginInfo.setLongitude(longitude);

			if (locationObj.has("locationName")) {
				loginInfo.setLocationName(locationObj.get("locationName").getAsString());
			}
			
			// An absent isActivated flag counts as activated, matching the field default.
			if (user.has("isActivated")) {
				boolean isActivated = user.get("isActivated").getAsBoolean();
				loginInfo.setActivated(isActivated);
			} else {
				loginInfo.setActivated(true);
			}
 		}
		
    	return loginInfo;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	
	public String getMemberId() {
		return memberId;
	}

	public static String replaceUserTags(String source, UserLoginInfo user) {
		return replaceUserTags(source, user, false);
	}

	/**
	 * Returns the source unchanged when it contains no "<user" at all, which also skips the
	 * location lookup. A null user is replaced by a fresh instance, so tags become empty strings
	 * and the type becomes "anonymous".
	 */
	public static String replaceUserTags(String source, UserLoginInfo user, boolean isSQL) {
		if (source.indexOf("<user") < 0) {
			return source;
		}

		final UserLoginInfo finalUser = user == null ? new UserLoginInfo() : user;

		String userName = finalUser.getName();
		String userEmail = finalUser.getEmail();
		// The "-1" member id carried by EMPTY_USER is substituted as an empty string, not as "-1".
		String userMemberId = "-1".equals(finalUser.getMemberId()) ? "" : finalUser.getMemberId();
		String userGUID = finalUser.getUserGuid();
		String userType = finalUser.getUserType();
		String userCompany = finalUser.getCompany();
		String userCompanyId = finalUser.getCompanyId();

		// Example: a name of abc becomes STRING{"abc"} before substitution.
		if (isSQL) {
			userName = String.format("STRING{\"%s\"}", userName);
			userEmail = String.format("STRING{\"%s\"}", userEmail);
			userMemberId = String.format("STRING{\"%s\"}", userMemberId);
			userGUID = String.format("STRING{\"%s\"}", userGUID);
			userType = String.format("STRING{\"%s\"}", userType);
			userCompany = String.format("STRING{\"%s\"}", userCompany);
			userCompanyId = String.format("STRING{\"%s\"}", userCompanyId);
		}

		source = source.replace("<user.userName>", userName);
		source = source.replace("<user.emailAddress>", userEmail);
		source = source.replace("<user.memberId>", userMemberId);
		source = source.replace("<user.guid>", userGUID);
		source = source.replace("<user.userType>", userType);
		// The closing ">" keeps "<user.company>" from matching inside "<user.companyId>", so the
		// order of these two replacements does not matter.
		source = source.replace("<user.company>", userCompany);
		source = source.replace("<user.companyId>", userCompanyId);

		return replaceUserLocation(source, isSQL);
	}

	/**
	 * Values come from SnappiiApplication's current location and address, not from any user
	 * object. If the source has no "<user.location" tag, it is returned untouched.
	 */
	private static String replaceUserLocation(String source, boolean isSQL) {
		String userLocation;
		String locLatitude = "";
		String locLongitude = "";
		String locTextAddress = "";
		String locTextAddressAddress = "";
		String locTextAddressCity = "";
		String locTextAddressRegion = "";
		String locTextAddressCountry = "";
		String locTextAddressZip = "";

		if (!StringUtils.contains(source, "<user.location")) {
			return source;
		}

		Location location = SnappiiApplication.getInstance().getLocation();
		Address address = SnappiiApplication.getInstance().getAddress();

		// When the location is empty, every location tag is replaced with an empty string, even in
		// SQL mode.
		if (!Utils.isLocationEmpty(location)) {

			// The address is only resolved when a textAddress tag is present. The cached address
			// is tried first, and a lookup by coordinates runs only if it is null.
			if (StringUtils.contains(source, "<user.location.textAddress")) {
				if (address == null) {
					address = LocationUtils.getAddressByLocation(location.getLatitude(), location.getLongitude());
				}
				if (address != null) {
					locTextAddress = Utils.checkStringForNull(LocationUtils.addressToString(address));
					locTextAddressAddress = Utils.checkStringForNull(address.getThoroughfare() + ", " + address.getSubThoroughfare());
					locTextAddressCity = Utils.checkStringForNull(address.getLocality());
					locTextAddressRegion = Utils.checkStringForNull(address.getAdminArea());
					locTextAddressCountry = Utils.checkStringForNull(address.getCountryName());
					locTextAddressZip = Utils.checkStringForNull(address.getPostalCode());
				} else {
					// If no address can be resolved, each address tag reads N/A.
					locTextAddress = "N/A";
					locTextAddressAddress = "N/A";
					locTextAddressCity = "N/A";
					locTextAddressRegion = "N/A";
					locTextAddressCountry = "N/A";
					locTextAddressZip = "N/A";
				}
			}

			// Converts any comma to a dot. Example: latitude 52.5 and longitude 13.4 give "52.5"
			// and "13.4", and the combined userLocation becomes "52.5,13.4".
			locLatitude = String.valueOf(location.getLatitude()).replace(",", ".");
			locLongitude = String.valueOf(location.getLongitude()).replace(",", ".");

			userLocation = String.format("%s,%s",
					locLatitude,
					locLongitude
			);

			if (isSQL) {
				locLatitude = String.format("STRING{\"%s\"}", locLatitude);
				locLongitude = String.format("STRING{\"%s\"}", locLongitude);
				userLocation = String.format("STRING{\"%s\"}", userLocation);
				locTextAddress = String.format("STRING{\"%s\"}", locTextAddress);
				locTextAddressAddress = String.format("STRING{\"%s\"}", locTextAddressAddress);
				locTextAddressCity = String.format("STRING{\"%s\"}", locTextAddressCity);
				locTextAddressRegion = String.format("STRING{\"%s\"}", locTextAddressRegion);
				locTextAddressCountry = String.format("STRING{\"%s\"}", locTextAddressCountry);
				locTextAddressZip = String.format("STRING{\"%s\"}", locTextAddressZip);
			}
		} else {
			userLocation = "";
		}

		// "<user.location>" carries its closing ">", so it never matches inside the longer
		// latitude, longitude or textAddress tags.
		source = source.replace("<user.location>", userLocation);
		source = source.replace("<user.location.latitude>", locLatitude);
		source = source.replace("<user.location.longitude>", locLongitude);
		source = source.replace("<user.location.textAddress.address>", locTextAddressAddress);
		source = source.replace("<user.location.textAddress.city>", locTextAddressCity);
		source = source.replace("<user.location.textAddress.region>", locTextAddressRegion);
		source = source.replace("<user.location.textAddress.country>", locTextAddressCountry);
		source = source.replace("<user.location.textAddress.zip>", locTextAddressZip);
		source = source.replace("<user.location.textAddress>", locTextAddress);

		return source;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getUserType() {
		return userType;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getCompanyId() {
		return this.companyId;
	}

	public void setCompanyId(final String companyId) {
		this.companyId = companyId;
	}

	public String getCompany() {
		return this.company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}
	
	/**
	 * Unboxes id to compare it, so a null id set through setId throws here; getID maps null to -1
	 * instead.
	 */
	public boolean isAnonymous() {
		return id == -1;
	}

	/**
	 * Reports an error if there is a non-blank message or a non-zero code; either one is enough.
	 */
	public boolean hasError() {
		return StringUtils.isNotBlank(errorMessage) || errorCode != 0;
	}

	@Override
	public String toString() {
		return "[" + getEmail() + ", " + getID() + ", " + getUserType() + "]";
	}
}

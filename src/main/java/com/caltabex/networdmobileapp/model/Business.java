package com.caltabex.networdmobileapp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *
 * Business Class
 * This class gets all business details information and stores it in the app
 */
public class Business implements Parcelable {


    /**
     * Every field is kept as a String, including numeric ones such as dist, lat and lon.
     */
    private String id, business_name, address, tel, weblink, zipcode, dist, lat, lon, premium, rank, google_id, reference;

    /**
     * Constructor
     */
    public Business(String id, String google_id, String business_name, String address, String tel, String weblink, String zipcode, String dist, String lat, String lon, String premium, String rank, String reference) {
        this.id = id;
        this.google_id = google_id;
        this.business_name = business_name;
        this.address = address;
        this.tel = tel;
        this.weblink = weblink;
        this.zipcode = zipcode;
        this.dist = dist;
        this.lat = lat;
        this.lon = lon;
        this.premium = premium;
        this.rank = rank;
        this.reference = reference;
    }

    /**
     * Constructor
     */
    public Business(Parcel in) {
        // Rebuilds the object from a parcel written by writeToParcel.
        readFromParcel(in);
    }

    /**
     * read from parcel implementation
     */
    private void readFromParcel(Parcel in) {
        // Parcel strings are positional, so this read order must match writeToParcel exactly.
        // Adding or reordering a field in only one of the two methods shifts every later value.
        id = in.readString();
        business_name = in.readString();
        address = in.readString();
        tel = in.readString();
        weblink = in.readString();
        zipcode = in.readString();
        dist = in.readString();
        lat = in.readString();
        lon = in.readString();
        premium = in.readString();
        rank = in.readString();
        google_id = in.readString();
        reference = in.readString();
    }

    /**
     * @return google_id
     */
    public String getGoogle_id()
    {
        return google_id;
    }

    /**
     * set google_id
     * @param google_id
     */
    public void setGoogle_id(String google_id)
    {
        this.google_id = google_id;
    }

    /**
     * @return reference
     */
    public String getReference()
    {
        return reference;
    }

    /**
     * set reference
     * @param reference
     */
    public void setReference(String reference)
    {
        this.reference = reference;
    }

    /**
     * return building id
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * return name of the building
     * @return
     */
    public String getBName() {
        return business_name;
    }

    /**
     * return address of building
     * @return
     */
    public String getBAddress() {
        return address;
    }

    /**
     * return telephone of building
     * @return
     */
    public String getBTel() {
        return tel;
    }

    /**
     * sets the telephone number of building
     * @param s
     */
    public void setBTel(String s)
    {
        tel = s;
    }
    /**
     * return weblink of the building
     * @return
     */
    public String getWebLink() {
        return weblink;
    }

    /**
     * return Zipcode of building location
     * @return
     */
    public String getBZipCode() {
        return zipcode;
    }

    /**
     * return distance between user and building
     * @return
     */
    public String getBDist() {
        return dist;
    }

    /**
     * return latitude of building location
     * @return
     */
    public String getBLat() {
        return lat;
    }

    /**
     * return longitude of building location
     * @return
     */
    public String getBLon() {
        return lon;
    }

    /**
     * return premium flag of building
     * @return
     */
    public String getBPremium() {
        return premium;
    }

    /**
     * return building rank
     * @return
     */
    public String getBRank() {
        return rank;
    }

    /**
     * get hash code of building from id
     * @return
     */
    @Override
    public int hashCode() {
        // Derived from id alone, matching equals, so equal businesses always hash alike. Adding 37
        // does not change which objects collide. id must be non-null here.
        return id.hashCode() + 37;
    }

    /**
     * returns true if two businesses are the same
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof Business) {
            Business object = (Business) obj;
            // Identity is the id only. Two results with the same id but a different dist or rank
            // count as equal, for example in a Set.
            isEqual = object.id.equals(this.id);
        }
        return isEqual;
    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order defines the parcel layout that readFromParcel reads back.
        parcel.writeString(id);
        parcel.writeString(business_name);
        parcel.writeString(address);
        parcel.writeString(tel);
        parcel.writeString(weblink);
        parcel.writeString(zipcode);
        parcel.writeString(dist);
        parcel.writeString(lat);
        parcel.writeString(lon);
        parcel.writeString(premium);
        parcel.writeString(rank);
        parcel.writeString(google_id);
        parcel.writeString(reference);
    }

    /**
     * Parcelable requires a static field named exactly CREATOR to unparcel Business instances and
     * arrays.
     */
    public static final Parcelable.Creator<Business> CREATOR = new Parcelable.Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel in) {
            return new Business(in);
        }
        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };
}

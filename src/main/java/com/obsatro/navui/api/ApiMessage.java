package com.obsatro.navui.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable message container. The content of these messages is encoded in a {@code JSONObject} representation
 * of the actual data.
 */
public class ApiMessage implements Parcelable {
	private final JSONObject json;

	private final int protocolVersion;

	/**
	 * Creates a new empty ApiMessage.
	 */
	public ApiMessage() {
		this.json = new JSONObject();
		this.protocolVersion = 0;
	}

	/**
	 * Creates a new ApiMessage from the given {@code json} content
	 * @param json the JSON data
	 * @param version the protocol version; 5 or higher selects the binary encoding
	 */
	public ApiMessage(JSONObject json, int version) {
		this.json = json;
		this.protocolVersion = version;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // Protocol version 5 or higher writes the "@1" marker followed by the binary form; older
	    // versions write the JSON text as a single string. The reader tells the two apart by that
	    // first string alone.
	    if (this.protocolVersion >= 5) {
	        int start = dest.dataPosition();
	        try {
	            // marker that tells the reader a binary encoded JSON object follows
	            dest.writeString("@1");
                ParcelJsonCodec.writeJson(dest, json);
            } catch (JSONException jx) {
                jx.printStackTrace();
                // rewind past the marker and partial data and write the JSON text form instead
                dest.setDataPosition(start);
                dest.writeString(json.toString());
            }
	    } else {
	        dest.writeString(json.toString());
	    }
	}

	public static final Parcelable.Creator<ApiMessage> CREATOR = new Parcelable.Creator<ApiMessage>() {
		@Override
		public ApiMessage createFromParcel(Parcel source) {
			return readMessage(source);
		}

		@Override
		public ApiMessage[] newArray(int size) {
			return newMessageArray(size);
		}

		/**
		 * Reads the contents of the Parcel into an ApiMessage
		 * @param source the Parcel to be read
		 * @return the new ApiMessage, or null if the JSON data could not be read
		 */
		public ApiMessage readMessage(Parcel source) {
		    // Stays null when the content cannot be decoded as JSON, so callers receive a null
		    // message instead of an exception.
		    ApiMessage msg = null;
            try {
    		    String marker = source.readString();
    		    // Only the exact marker "@1" selects the binary reader; any other string is parsed
    		    // as JSON text. The version stored (5 or 0) makes a re-sent message use the same
    		    // encoding.
    		    if (marker.equals("@1")) {
    		        JSONObject json = ParcelJsonCodec.readJson(source);
    		        msg = new ApiMessage(json, 5);
    		    } else {
    		        JSONObject json = new JSONObject(marker);
    		        msg = new ApiMessage(json, 0);
    		    }
            } catch (JSONException jx) {
                jx.printStackTrace();
            }
            return msg;
		}

		/**
		 * Creates a new array of messages of a specified size.
		 * @param size the size of the array being created
		 * @return the new array of ApiMessage objects
		 */
		public ApiMessage[] newMessageArray(int size) {
			return new ApiMessage[size];
		}
	};
}

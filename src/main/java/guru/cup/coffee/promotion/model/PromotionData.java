/*
 * Stores a list of promotional shops as Gson JSON in the app's private SharedPreferences and reads
 * it back filtered to the user's country code. A separate boolean badge flag lives in the same
 * preferences file. saveData writes a whole instance, clearData writes an empty one, and loadData
 * rebuilds the list and keeps only shops that list the current country. Shop, Product, Action and
 * Attributes implement Parcelable so they can be passed between Android components. Localized
 * fields are Gson JsonObject maps from a language key to text; they travel through a Parcel as
 * JSON strings and are re-parsed on read, and Text.getText reduces such a map to one string.
 */
package guru.cup.coffee.promotion.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import guru.cup.settings.Settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class PromotionData {
    /**
     * Name of the preferences file passed to getSharedPreferences; both keys below are stored in
     * it.
     */
    private static final String SHARED_PREFS = "SharedPreferences";
    private static final String SHARED_PREFS_PROMOTION_JSON = "SHARED_PREFS_PROMOTION_JSON";
    private static final String SHARED_PREFS_PROMOTION_BADGE = "SHARED_PREFS_PROMOTION_BADGE";

    /**
     * Gson fills this from the stored JSON by field name, so renaming a public field here or in
     * the nested classes changes the stored format and stops earlier saved data from mapping onto
     * it.
     */
    public ArrayList<Shop> shops = new ArrayList<>();

    /**
     * Returns false when saveShowPromotionBadge has never been called.
     */
    public static boolean shouldShowPromotionBadge(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        return sharedPrefs.getBoolean(SHARED_PREFS_PROMOTION_BADGE, false);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences are updated at once,
     * so a following shouldShowPromotionBadge already sees the new value.
     */
    public static void saveShowPromotionBadge(Context context, boolean value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(SHARED_PREFS_PROMOTION_BADGE, value);

        editor.apply();
    }

    /**
     * Never returns null: a missing or empty stored string, or any exception while parsing or
     * filtering, gives an empty list, and the exception is reported to Crashlytics first.
     */
    public static ArrayList<Shop> loadData(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        String json = sharedPrefs.getString(SHARED_PREFS_PROMOTION_JSON, null);

        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }

        try {
            PromotionData promotionData = new Gson().fromJson(json, PromotionData.class);
            ArrayList<Shop> shops = new ArrayList<>();

            // A shop is kept when its countries list contains the uppercased country code: code
            // "de" becomes "DE" and matches a shop with countries ["DE", "AT"]. An empty code or a
            // null shops list gives an empty result. A shop whose countries is null makes contains
            // throw, and the catch then returns an empty list for all shops.
            String countryCode = Settings.getCountryCode(context);

            if (!TextUtils.isEmpty(countryCode) && promotionData.shops != null) {
                for (Shop shop : promotionData.shops) {
                    if (shop.countries.contains(countryCode.toUpperCase())) shops.add(shop);
                }
            }

            return shops;
        } catch (Exception e)  {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return new ArrayList<>();
    }

    /**
     * Writes the JSON of a fresh instance instead of removing the key, so the stored value has an
     * empty shops array and loadData returns an empty list from its filter step.
     */
    public static void clearData(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        PromotionData data = new PromotionData();

        editor.putString(SHARED_PREFS_PROMOTION_JSON, new Gson().toJson(data));

        editor.apply();
    }

    /**
     * Overwrites the whole stored JSON with this instance; nothing already stored is merged in.
     */
    public void saveData(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString(SHARED_PREFS_PROMOTION_JSON, new Gson().toJson(this));

        editor.apply();
    }

    /**
     * writeToParcel and Shop(Parcel) must keep the same field order: id, createdAt, updatedAt,
     * name, website, logo, countries, products. name is turned into a string unconditionally, so
     * it must be non-null when a Shop is written to a Parcel.
     */
    public static class Shop implements Parcelable {
        public ArrayList<Product> products;
        public ArrayList<String> countries;
        public String logo;
        public String id;
        public String website;
        public JsonObject name;
        public long createdAt;
        public long updatedAt;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeLong(this.createdAt);
            dest.writeLong(this.updatedAt);
            dest.writeString(this.name.toString());
            dest.writeString(this.website);
            dest.writeString(this.logo);
            dest.writeStringList(this.countries);
            dest.writeTypedList(this.products);
        }

        public Shop() {
        }

        protected Shop(Parcel in) {
            JsonParser parser = new JsonParser();
            this.id = in.readString();
            this.createdAt = in.readLong();
            this.updatedAt = in.readLong();
            // The name map travels as JSON text and is parsed back here; the cast requires that
            // text to be a JSON object.
            this.name = (JsonObject) parser.parse(in.readString());
            this.website = in.readString();
            this.logo = in.readString();
            this.countries = in.createStringArrayList();
            // Pairs with writeTypedList above and rebuilds each item through Product.CREATOR.
            this.products = in.createTypedArrayList(Product.CREATOR);
        }

        /**
         * Android uses this static field to rebuild Shop instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<Shop> CREATOR = new Parcelable.Creator<Shop>() {
            @Override
            public Shop createFromParcel(Parcel source) {
                return new Shop(source);
            }

            @Override
            public Shop[] newArray(int size) {
                return new Shop[size];
            }
        };
    }

    /**
     * Unlike Shop, a Product parcel may hold a null action or attributes, because writeParcelable
     * writes a null marker that readParcelable turns back into null.
     */
    public static class Product implements Parcelable {
        public String id;
        public String type;
        public ArrayList<String> pictures;
        public Action action;
        public JsonObject name;
        public JsonObject description;

        public Attributes getAttributes() {
            return attributes;
        }

        public Attributes attributes;

        public static class Action implements Parcelable {
            public String type;
            public String url;

            /**
             * True only when type is exactly "order", compared case-sensitively; a null type makes
             * equals throw.
             */
            public boolean isOrderItem() {
                return type.equals("order");
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.type);
                dest.writeString(this.url);
            }

            public Action() {
            }

            protected Action(Parcel in) {
                this.type = in.readString();
                this.url = in.readString();
            }

            public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
                @Override
                public Action createFromParcel(Parcel source) {
                    return new Action(source);
                }

                @Override
                public Action[] newArray(int size) {
                    return new Action[size];
                }
            };
        }

        /**
         * Resolves the name map to one string through Text.getText, using the user's country code
         * as the preferred key.
         */
        public String getName(Context context) {
            return Text.getText(context, name);
        }

        public String getDescription(Context context) {
            return Text.getText(context, description);
        }

        public static class Text {
            /**
             * Picks a value in this order: the key equal to Settings.getCountryCode, then "*",
             * then "en", then the first key names() reports. For {"en":"Coffee","*":"Kaffee"} and
             * code "DE", there is no "DE" key, so "*" wins and the result is "Kaffee". The key
             * lookup is case-sensitive and the code is not uppercased here. A null map, an empty
             * map or a JSON error all give "".
             */
            public static String getText(Context context, JsonObject languages) {
                if (languages != null) {
                    try {
                        JSONObject jsonLanguages = new JSONObject(languages.toString());
                        String preferredLanguage = Settings.getCountryCode(context);
                        try {
                            // names() returns null for an object with no keys, which the last
                            // branch checks before using index 0.
                            JSONArray keys = jsonLanguages.names();

                            if (!TextUtils.isEmpty(preferredLanguage) && jsonLanguages.has(preferredLanguage)) {
                                return jsonLanguages.getString(preferredLanguage);
                            } else if (jsonLanguages.has("*")) {
                                return jsonLanguages.getString("*");
                            } else if (jsonLanguages.has("en")) {
                                return jsonLanguages.getString("en");
                            } else if (keys != null && keys.length() > 0) {
                                return jsonLanguages.getString(keys.get(0).toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return "";
            }
        }

        /**
         * Every field is optional. In a Parcel a null map is written as "" and an empty string is
         * read back as null, so all eight slots are always present in a fixed order.
         */
        public static class Attributes implements Parcelable {
            public JsonObject location;
            public JsonObject producer;
            public JsonObject altitude;
            public JsonObject processing;
            public JsonObject packaging;
            public JsonObject brewing;
            public JsonObject taste;
            public JsonObject farm;

            public String getLocation(Context context) {
                return Text.getText(context, location);
            }

            public String getProducer(Context context) {
                return Text.getText(context, producer);
            }

            public String getAltitude(Context context) {
                return Text.getText(context, altitude);
            }

            public String getProcessing(Context context) {
                return Text.getText(context, processing);
            }

            public String getPackaging(Context context) {
                return Text.getText(context, packaging);
            }

            public String getBrewing(Context context) {
                return Text.getText(context, brewing);
            }

            public String getTaste(Context context) {
                return Text.getText(context, taste);
            }

            public String getFarm(Context context) {
                return Text.getText(context, farm);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The order of these eight writes must match the eight reads in
                // Attributes(Parcel).
                dest.writeString(this.location != null ? this.location.toString() : "");
                dest.writeString(this.producer != null ? this.producer.toString() : "");
                dest.writeString(this.altitude != null ? this.altitude.toString() : "");
                dest.writeString(this.processing != null ? this.processing.toString() : "");
                dest.writeString(this.packaging != null ? this.packaging.toString() : "");
                dest.writeString(this.brewing != null ? this.brewing.toString() : "");
                dest.writeString(this.taste != null ? this.taste.toString() : "");
                dest.writeString(this.farm != null ? this.farm.toString() : "");
            }

            public Attributes() {
            }

            protected Attributes(Parcel in) {
                JsonParser parser = new JsonParser();
                String location = in.readString();
                String producer = in.readString();
                String altitude = in.readString();
                String processing = in.readString();
                String packaging = in.readString();
                String brewing = in.readString();
                String taste = in.readString();
                String farm = in.readString();

                // Only non-empty strings are parsed, so a field that was null before parceling
                // stays null after.
                if (!TextUtils.isEmpty(location)) this.location = (JsonObject) parser.parse(location);
                if (!TextUtils.isEmpty(producer)) this.producer = (JsonObject) parser.parse(producer);
                if (!TextUtils.isEmpty(altitude)) this.altitude = (JsonObject) parser.parse(altitude);
                if (!TextUtils.isEmpty(processing)) this.processing = (JsonObject) parser.parse(processing);
                if (!TextUtils.isEmpty(packaging)) this.packaging = (JsonObject) parser.parse(packaging);
                if (!TextUtils.isEmpty(brewing)) this.brewing = (JsonObject) parser.parse(brewing);
                if (!TextUtils.isEmpty(taste)) this.taste = (JsonObject) parser.parse(taste);
                if (!TextUtils.isEmpty(farm)) this.farm = (JsonObject) parser.parse(farm);
            }

            public static final Parcelable.Creator<Attributes> CREATOR = new Parcelable.Creator<Attributes>() {
                @Override
                public Attributes createFromParcel(Parcel source) {
                    return new Attributes(source);
                }

                @Override
                public Attributes[] newArray(int size) {
                    return new Attributes[size];
                }
            };
        }

        /**
         * Returns the first picture URL string, or null when the list is null or empty.
         */
        public String getPicture() {
            if (pictures != null && !pictures.isEmpty()) return pictures.get(0);
            else return null;
        }

        public Product() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match Product(Parcel): id, type, pictures, action, name,
         * description, attributes. name and description are turned into strings unconditionally,
         * so both must be non-null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.type);
            dest.writeStringList(this.pictures);
            dest.writeParcelable(this.action, flags);
            dest.writeString(this.name.toString());
            dest.writeString(this.description.toString());
            dest.writeParcelable(this.attributes,flags);
        }

        protected Product(Parcel in) {
            JsonParser parser = new JsonParser();

            this.id = in.readString();
            this.type = in.readString();
            this.pictures = in.createStringArrayList();
            // The class loader lets readParcelable find Action.CREATOR when it rebuilds the nested
            // object.
            this.action = in.readParcelable(Action.class.getClassLoader());
            this.name = (JsonObject) parser.parse(in.readString());
            this.description = (JsonObject) parser.parse(in.readString());
            this.attributes = in.readParcelable(Attributes.class.getClassLoader());
        }

        public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel source) {
                return new Product(source);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };
    }
}

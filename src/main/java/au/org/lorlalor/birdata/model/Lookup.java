/*
 * Holds named lists of coded choices (code, display name, description, selectable flag) and
 * resolves them by name or code. The static block parses lookup lists from the "data/lookups.json"
 * asset into a shared map, and loadItems builds choice lists from a lookup reference string or an
 * inline JSON array. The class also defines fixed lookups in code, such as survey types and
 * breeding activity. PROGRAM filters its entries against the current BirdataAPI.userInfo each time
 * items() is called. The per-instance helpers index, itemByCode, name and description all search
 * items() in order.
 */
package au.org.lorlalor.birdata.model;

import au.org.lorlalor.birdata.BirdataAPI;
import au.org.lorlalor.birdata.BirdataApplication;
import au.org.lorlalor.birdata.util.Util;

import io.sentry.Sentry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses only supply items(); all lookup and indexing helpers are built on that one method.
 */
public abstract class Lookup {

    /**
     * Serializable so items can be passed along with other serialized model objects.
     */
    public static class Item implements Serializable {
        public String code;
        public String name;
        public String description;
        public boolean selectable;
    }

    public abstract List<Item> items();

    /**
     * Filled only by the static block from the JSON asset; the constant lookups defined in code
     * are never added to it.
     */
    private static Map<String, Lookup> lookups = new HashMap<String, Lookup>();

    /**
     * Wraps the parsed items in an anonymous Lookup that always returns the same list, in the
     * order of the JSON array.
     */
    private static Lookup loadLookup(JSONArray array) throws JSONException {
        final List<Item> items = new ArrayList<Item>(array.length());
        for (int j = 0; j < array.length(); j++) {
            items.add(loadItem(array.getJSONObject(j)));
        }
        return new Lookup() {
            @Override
            public List<Item> items() {
                return items;
            }
        };
    }

    /**
     * "name" is required and throws if absent; the code defaults to the name and the description
     * to null. Items built here are always selectable.
     */
    private static Item loadItem(JSONObject o) throws JSONException {
        String n = o.getString("name");
        return item(o.optString("code", n), n, o.optString("description", null));
    }

    public static Lookup lookup(String code) {
        return lookups.get(code);
    }

    /**
     * Matches a lowercase name with an optional bracketed code list, e.g. "colour[red,blue]" gives
     * group 1 "colour" and group 3 "red,blue". Because matches() needs the whole string to fit,
     * uppercase or spaced names fail the pattern and fall through to a direct lookup.
     */
    static Pattern optionsPattern = Pattern.compile("([a-z0-9_]+)(\\[([a-z0-9_,]+)\\])?");

    // Supports lookup names optionally followed by a list of item codes enclosed in [].
    // Also accepts a JSON array of plain strings or item objects.
    public static List<Lookup.Item> loadItems(Object chooseList) throws JSONException {
        if (chooseList instanceof String) {
            String listString = (String)chooseList;
            Matcher matcher = Lookup.optionsPattern.matcher(listString);
            if (matcher.matches()) {
                String name = matcher.group(1);
                String subset = matcher.group(3);
                Lookup referredLookup = Lookup.lookup(name);
                // An unknown lookup name yields an empty list rather than null, so callers can
                // iterate without checks.
                if (referredLookup == null) {
                    return Collections.emptyList();
                }
                // The subset keeps the order given in brackets, not lookup order; codes not found
                // in the lookup are skipped silently, and a duplicated code appears twice.
                if (subset != null) {
                    List<Lookup.Item> choices = new ArrayList<Lookup.Item>();
                    for (String code : subset.split(",")) {
                        Lookup.Item item = referredLookup.itemByCode(code);
                        if (item != null) {
                            choices.add(item);
                        }
                    }
                    return choices;
                }
                else {
                    // Returns the lookup's own list, not a copy.
                    return referredLookup.items();
                }
            }
            else {
                // Strings that fail the pattern are still tried as exact lookup names.
                Lookup lookup = Lookup.lookup(listString);
                if (lookup == null) {
                    return Collections.emptyList();
                }
                return lookup.items();
            }
        }
        else if (chooseList instanceof JSONArray) {
            JSONArray listArray = (JSONArray)chooseList;
            if (listArray.length() == 0) {
                return Collections.emptyList();
            }
            List<Lookup.Item> choices = new ArrayList<Lookup.Item>(listArray.length());
            for (int j = 0; j < listArray.length(); j++) {
                Object object = listArray.get(j);
                if (object instanceof String) {
                    // Just a list of strings
                    String n = (String)object;
                    // The code is derived from the text: lowercased, everything except a–z and
                    // spaces removed, then spaces turned into underscores. "Red Wattlebird"
                    // becomes "red_wattlebird", and "Tree 2" becomes "tree_".
                    choices.add(item(n.toLowerCase().replaceAll("[^a-z ]+", "").replace(' ', '_'), n, null));
                }
                else if (object instanceof JSONObject) {
                    // Array elements that are neither strings nor objects, such as numbers, are
                    // skipped.
                    choices.add(loadItem((JSONObject)object));
                }
            }
            return choices;
        }
        else {
            // Any other input type, including null, gives an empty list.
            return Collections.emptyList();
        }
    }

    public static final Lookup lookup(final Item... items) {
        return lookup(Arrays.asList(items));
    }

    /**
     * The given list is returned as-is by items(), so later changes to it show through.
     */
    public static final Lookup lookup(final List<Item> items) {
        return new Lookup() {
            @Override
            public List<Item> items() {
                return items;
            }
        };
    }

    /**
     * Only two survey types carry a fixed duration, 5 and 20 minutes; null or any other type
     * returns null, meaning no enforced duration.
     */
    public static Integer enforcedDurationInMinutes(String surveyType) {
        if (surveyType == null) { return null; };
        switch (surveyType) {
            case "5_min_point_search" : return 5;
            case "2_ha_search" : return 20;
            default: return null;
        }
    }

    /**
     * False when no user info is loaded or the flag is absent.
     */
    boolean isAdmin() {
        return (BirdataAPI.userInfo != null && BirdataAPI.userInfo.optBoolean("is_administrator"));
    }

    /**
     * Returns true if any one permission object has every key in options with an equal string
     * value; missing keys compare as "". For example, {type: program, program: cnb} matches a
     * permission that has those two values plus any other fields. An empty options map matches the
     * first permission present. A missing or malformed "permissions" array returns false.
     */
    boolean hasPermission(Map<String, String> options) {
        if (BirdataAPI.userInfo != null) {

            try {
                JSONArray permissions = BirdataAPI.userInfo.getJSONArray("permissions");

                for (int j = 0; j < permissions.length(); j++) {
                    JSONObject permission = permissions.getJSONObject(j);
                    boolean match = true;
                    for (String key : options.keySet()) {
                        if (!permission.optString(key, "").equals(options.get(key))) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return true;
                    }
                }
            }
            catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * True only if the code exactly equals one entry in the user's "programs" array. No user info
     * or a JSON error gives false.
     */
    boolean userCanAccessProgram(String code) {
        if (BirdataAPI.userInfo != null) {

            try {
                JSONArray programs = BirdataAPI.userInfo.getJSONArray("programs");

                for (int j = 0; j < programs.length(); j++) {
                    String program = programs.getString(j);
                    if (code.equals(program)) {
                        return true;
                    }
                }
            }
            catch (JSONException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns a new list, so callers may change it without touching the lookup.
     */
    public List<Item> selectableItems() {
        List<Item> items = new ArrayList<Item>(items().size());
        for (Item item : items()) {
            if (item.selectable) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Returns the position of the first item whose code equals s, or -1 when none does.
     */
    public int index(String s) {
        for (int j = 0; j < items().size(); j++) {
            if (items().get(j).code.equals(s)) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Public items default to selectable; the four-argument form is needed to make an entry that
     * shows in items() but not in selectableItems().
     */
    public static Item item(String code, String name, String description) {
         return item(code, name, description, true);
    }

    static Item item(String code, String name, String description, boolean selectable) {
        Item item = new Item();
        item.name = name;
        item.description = description;
        item.code = code;
        item.selectable = selectable;
        return item;
    }

    /**
     * Linear search that returns the first match, or null when no code matches.
     */
    public Item itemByCode(String code) {
        for (Item i : items()) {
            if (i.code.equals(code)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Separates no code (empty string) from a code that is not in the list ("Unknown").
     */
    public String name(String code) {
        if (code == null) { return ""; }
        Item item = itemByCode(code);
        return item == null ? "Unknown" : item.name;
    }

    public String description(String code) {
        Item item = itemByCode(code);
        return item == null ? null : item.description;
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside items(); for PROGRAM the positions
     * follow the filtered list for the current user.
     */
    public Item item(int i) {
        return items().get(i);
    }

    public String code(int i) {
        return item(i).code;
    }

    public String name(int i) {
        return item(i).name;
    }

    public String description(int i) {
        return item(i).description;
    }

    /**
     * The shorebird count entry is not selectable, so it can be named and shown for existing data
     * but is left out of selectableItems.
     */
    public static final Lookup SURVEY_TYPE = lookup(
        item("2_ha_search", "2 ha, 20 minute search", "Systematic bird survey"),
        item("area_search_within_500_m", "500m area search", "Systematic bird survey"),
        item("area_search_within_5_km", "5km area search", "Systematic bird survey"),
        item("5_min_point_search", "5 minute point search", "Systematic bird survey"),
        item("incidental_search", "Incidental search", "Unstandardised bird survey"),
        item("fixed_route_search", "Fixed route search", "Unstandardised bird survey"),
        item("bird_list", "Bird list", "Recreational value only"),
        item("s2020_count", "Shorebird count", "", false)
    );

    public static final Lookup BREEDING_ACTIVITY = lookup(
        item("none", "None", "No breeding activity observed"),
        item("nest_with_eggs", "Nest with eggs", "Eggs observed in nest"),
        item("nest_with_young", "Nest with young", "Young observed in nest"),
        item("adults_on_nest", "Adult(s) on nest", "Adults observed incubating/brooding but contents not sighted"),
        item("young_out_of_nest", "Young out of nest", "Precocial chicks of any age or altricial species which have left the nest but which are still dependent on adults (not yet fledged)"),
        item("recently_fledged_young", "Recently fledged young", "Juveniles no longer dependent on adults. This is weak evidence of actual nesting having occurred at the site/time of observation as juveniles often move quickly from natal territories after fledging"),
        item("diagnostic_behaviour", "Diagnostic behaviour", "Behaviour confirming an active nesting attempt. Distraction displays, dive bombing, brood patch evident, carrying food repeatedly to nest or hollow"),
        item("suggestive_behaviour", "Suggestive behaviour", "Behaviour suggesting a nesting attempt, but evidence insufficient to be used as confirmation. Nest building, courtship/copulation, single observation of carrying food")
    );

    /**
     * Visibility depends on BirdataAPI.userInfo at the time of each call, so the same index can
     * refer to different programs before and after sign-in.
     */
    public static final Lookup PROGRAM = new Lookup() {
        private final List<Item> items = Arrays.asList(
            item("birdata", "General Birdata Survey", null),
                item("bnb", "Beach-nesting Birds", null),
                item("bwb", "Beach-washed Birds", null),
                item("biby", "Birds in Backyards", null),
                item("bof", "Birds on Farms", null),
                item("bittern", "Bittern Project", null),
                item("cockywatch", "Cocky Watch Road Survey (WA)", null),
                item("cnb", "Colonial Nesting Birds", null),
                item("egnb", "East Gippsland Nest Box Project", null),
                item("obp", "Orange-bellied Parrot", null),
                item("powl", "Powerful Owl", null),
                item("segbc", "SE Glossy Black-Cockatoo", null),
                item("s2020", "Shorebirds", null),
                item("swp", "Swift Parrot Search", null),
                item("sop", "Sydney Olympic Park", null),
                item("wa_cockies", "WA Black Cockies", null),
                item("wetland", "Wetland Birds", null),
                item("rgh", "Red Goshawk", null),
                item("reho", "Regent Honeyeater", null)
        );
        // Programs not listed here are shown to everyone; the listed ones need admin rights, a
        // matching permission, or membership of the program list.
        private boolean showItem(Item item) {
            switch (item.code) {
                case "cnb":
                    Map<String,String> cnbRole= new HashMap<String, String>();
                    cnbRole.put("type","program");
                    cnbRole.put("program","cnb");
                    return isAdmin() || hasPermission(cnbRole);
                case "sop":
                    Map<String,String> sopRole= new HashMap<String, String>();
                    sopRole.put("type","program");
                    sopRole.put("program","sop");
                    sopRole.put("role","participant");
                    // Unlike the other restricted programs, admins get no bypass here; the
                    // permission must also carry the participant role.
                    return hasPermission(sopRole);
                case "egnb":
                   Map<String,String> egnbRole = new HashMap<String, String>();
                    egnbRole.put("type","program");
                    egnbRole.put("program","egnb");
                    return isAdmin() || hasPermission(egnbRole);
                case "obp":
                    Map<String,String> obpRole = new HashMap<String, String>();
                    obpRole.put("type","program");
                    obpRole.put("program","obp");
                    return isAdmin() || hasPermission(obpRole);
                case "bof":
                    // Checks the user's programs list instead of the permissions array.
                    return isAdmin() || userCanAccessProgram("bof");
                default:
                    return true;
            }
        }
        @Override
        public List<Item> items() {
            // Built fresh on every call so that changes to the user's permissions take effect
            // immediately.
            List<Item> accessible = new ArrayList<Item>(items.size());
            for (Item item : items) {
                if (showItem(item)) {
                    accessible.add(item);
                }
            }
            return accessible;
        }
    };

    /**
     * Entries are in display order, not in order of capacity.
     */
    public static final Lookup WATER_LEVEL = new Lookup() {
        private final List<Item> items = Arrays.asList(
            item("dry", "Dry", "Empty (<10% capacity)"),
            item("below_capacity", "Below capacity", "Well below capacity (50-90% capacity)"),
            item("nearly_empty", "Mud/sand flats exposed", "Low to nearly empty (10-49% capacity)"),
            item("at_capacity", "At capacity", "High to full (90-100% capacity)"),
            item("flooding", "Flooding", "Full/Flooding (>100% capacity)")
        );
        @Override
        public List<Item> items() {
            return items;
        }
    };

    public static final Lookup WA_PEST_ACTIVITY = new Lookup() {
        private final List<Item> items = Arrays.asList(
            item("roosting", "Roosting (overnight)", null),
            item("perching", "Perching", null),
            item("feeding", "Feeding", null),
            item("flying_over", "Flying over", null),
            item("other", "Other", null)
        );
        @Override
        public List<Item> items() {
            return items;
        }
    };

    static {
         // Runs at class initialisation and needs BirdataApplication.instance to be set. Any
         // failure is reported to Sentry and leaves the map partly or wholly empty, so
         // lookup(name) returns null and loadItems returns empty lists. A repeated key in the JSON
         // replaces the earlier lookup.
         try  {
             String sLookups = Util.loadAsset(BirdataApplication.instance, "data/lookups.json");
             JSONObject oLookups =  new JSONObject(sLookups);
             Iterator<String> keys = oLookups.keys();
             while (keys.hasNext()) {
                 String name = keys.next();
                 lookups.put(name, loadLookup(oLookups.getJSONArray(name)));
             }
         }

         catch(Exception e) {
             Sentry.captureException(e);
          }

    }
}

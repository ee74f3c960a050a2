/*
 * Keeps the player's progress as one JSON profile: currencies, owned ships, pilots and gems, gear
 * levels, quest claims, mastery ranks and a local score table. Getters read the in-memory profile
 * with defaults and clamping. Every local change goes through update, which edits a deep copy,
 * writes it with a patch between the canonical (shared) forms before and after, and swaps the copy
 * in only when the write reports success. accept works the other way, folding a server snapshot
 * back into the flat local keys. If the sync store cannot be set up, sync stays null and update
 * and pair return false.
 */
package ru.zennoto.skybreak.patrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FlightAccount {

    /**
     * Ship prices are in credits and color is a packed ARGB int. mesh() lowercases with
     * Locale.ROOT so the result does not depend on the device locale. The selected ship is stored
     * as its ordinal, so the order of constants is part of the saved data.
     */
    enum Ship {
        KESTREL(0, 0xFF72DFEA, "Базовый перехватчик · высокая манёвренность"),
        AEGIS(230, 0xFFF2B777, "Тяжёлый корпус · +2 брони · 2 ствола"),
        VORTEX(460, 0xFFBF9DF5, "Штурмовик · 2 ствола · быстрее стреляет"),
        LYNX(650, 0xFF78FFAE, "Разведчик · высокая тяга · 1 ствол"),
        BASTION(920, 0xFFFEC475, "Тяжёлый эскорт · броня и два заряда щита"),
        FALCON(1150, 0xFFFF838B, "Ракетоносец · 2 ствола · усиленный залп");

        final int price; final int color; final String detail;
        Ship(int p,int c,String d){price=p;color=c;detail=d;}
        String mesh(){return name().toLowerCase(Locale.ROOT);}
    }

    /**
     * NOVA costs nothing and owns(Pilot) always treats it as owned; the selection is saved as the
     * ordinal, like Ship.
     */
    enum Pilot {
        NOVA(0, "НОВА"), IRIS(150, "ИРИС"), ECHO(190, "ЭХО"), JAX(250, "ДЖЕКС");
        final int price; final String title;
        Pilot(int p,String s){price=p;title=s;}
    }

    /**
     * limit caps the level that level() reports, and so also caps what improve(Gear) allows.
     */
    enum Gear {
        CANNON(3, "ИМПУЛЬСНЫЕ ПУШКИ"), ARMOR(6, "БРОНЯ"), SHIELD(3, "ЩИТ"), ROCKETS(3, "РАКЕТЫ"), SONIC(3, "УЛЬТРАЗВУК");
        final int limit; final String title;
        Gear(int l,String s){limit=l;title=s;}
    }

    /**
     * alloy and crystals are the one-time unlock cost charged by equip; gems cost no credits.
     */
    enum Gem {
        RUBY(3,1,"РУБИН «ПУЛЬС»"), SAPPHIRE(4,1,"САПФИР «КУПОЛ»"), AMETHYST(5,2,"АМЕТИСТ «РЕЗОНАНС»"), EMERALD(6,2,"ИЗУМРУД «ВИХРЬ»"), DIAMOND(8,3,"БРИЛЛИАНТ «БАСТИОН»");
        final int alloy; final int crystals; final String title;
        Gem(int a,int c,String s){alloy=a;crystals=c;title=s;}
    }

    /**
     * goal is counted against defeated for PATROL, collected for SALVAGE and completed stages for
     * the rest; reward is credits, and claim also adds 2 alloy and 1 crystal.
     */
    enum Quest {
        PATROL(8,125,"ПАТРУЛЬ"), SALVAGE(5,100,"СБОР ТРОФЕЕВ"), FIRST_BOSS(5,200,"ПЕРЕХВАТ НОСИТЕЛЯ"), STORM(10,300,"ШТОРМОВОЙ ФРОНТ"),
        FRONTIER(30,500,"ДАЛЬНИЙ РУБЕЖ"), LAST_LIGHT(130,1800,"РУБЕЖ 130");
        final int goal; final int reward; final String title;
        Quest(int g,int r,String t){goal=g;reward=r;title=t;}
    }


    /**
     * Flat local keys such as "ship.AEGIS" (owned flag), "gear.ARMOR" (level) and "quest.PATROL"
     * (claim count), plus a nested "shared" object in the server's form. The field is only ever
     * reassigned to a finished copy and is never edited in place.
     */
    private JSONObject profile = new JSONObject();
    private FlightSync sync;

    /**
     * Prefers the sync store. Otherwise it imports the legacy SharedPreferences "profile" string
     * and writes it once as a "seed" patch from an empty object, so the store holds it from then
     * on. Any JSON or runtime failure leaves sync null and keeps whatever profile was assigned
     * before the failure.
     */
    FlightAccount(Context app, SharedPreferences old) {
        try {
            sync = new FlightSync(app);
            String stored = sync.read();
            if (stored != null) {
                profile = new JSONObject(stored);
            } else {
                String previous = old.getString("profile", null);
                if (previous != null) {
                    profile = new JSONObject(previous);
                    sync.write(profile, FlightSync.patch("seed", new JSONObject(), canonical(profile)));
                }
            }
        } catch (JSONException | RuntimeException error) {
            if (sync != null) sync.close();
            sync = null;
        }
    }

    FlightSync.Connection connection() { return sync == null ? null : sync.connection(); }
    void close() { if (sync != null) sync.close(); }
    boolean pair(String endpoint, String code) {
        return sync != null && sync.pair(endpoint, code);
    }
    FlightSync.Batch pending() throws JSONException { return sync.pending(); }
    /**
     * When the pending batch has neither a generation nor changes, the whole canonical profile is
     * queued as a seed. The value returned still comes from the batch read before that write.
     */
    String prepareShopProfile() throws JSONException {
        FlightSync.Batch batch = sync.pending();
        if (batch.generation() == null && batch.changes().length() == 0)
            sync.write(profile, FlightSync.patch("seed", new JSONObject(), canonical(profile)));
        return batch.generation();
    }

    /**
     * Liveries are only granted through the server's shared.shopLiveries list; there is no local
     * purchase path.
     */
    boolean ownsLivery(String id) {
        JSONObject shared = profile.optJSONObject("shared");
        JSONArray values = shared == null ? null : shared.optJSONArray("shopLiveries");
        if (values != null) for (int i = 0; i < values.length(); i++) if (id.equals(values.optString(i))) return true;
        return false;
    }
    /**
     * Returns "" when the stored livery is no longer in the shared list, for example after accept
     * replaces shared.
     */
    String livery() { String id = profile.optString("shopLivery", ""); return ownsLivery(id) ? id : ""; }
    /**
     * An empty id unequips. shopLivery is a top-level key that canonical does not copy, so the
     * canonical forms given to the patch are equal before and after.
     */
    boolean equipLivery(String id) {
        return (id.isEmpty() || ownsLivery(id)) && update(null, object -> put(object, "shopLivery", id));
    }

    /**
     * Works on a deep copy. Every getLong and getJSONArray throws when the server omits a field,
     * and in that case profile stays untouched. The copy becomes the profile only when sync.accept
     * agrees.
     */
    boolean accept(JSONObject server, long through, String generation) throws JSONException {
        JSONObject merged = new JSONObject(profile.toString());
        for (String key : new String[]{"credits","alloy","crystals","completed","defeated","collected"})
            merged.put(key, server.getLong(key));
        merged.put("records", server.getJSONArray("records"));
        importOwned(merged, server, "ship", "ships", Ship.values());
        importOwned(merged, server, "pilot", "pilots", Pilot.values());
        importOwned(merged, server, "gem", "gems", Gem.values());
        // The server keys gear by lowercase name, e.g. "armor" becomes "gear.ARMOR". A missing key
        // yields 0.
        for (Gear g : Gear.values()) merged.put("gear." + g.name(), server.getJSONObject("gear").optLong(key(g)));
        // Repeatable quests take their count from repeatClaims. One-time quests count as claimed
        // once when listed in contracts. Example: repeatClaims {"patrol":3} and contracts
        // ["storm"] give quest.PATROL=3 and quest.STORM=1.
        for (Quest q : Quest.values()) {
            long claims = server.getJSONObject("repeatClaims").optLong(questKey(q));
            for (int i = 0; i < server.getJSONArray("contracts").length(); i++)
                if (questKey(q).equals(server.getJSONArray("contracts").optString(i))) claims = Math.max(1, claims);
            merged.put("quest." + q.name(), claims);
        }
        merged.put("shared", server);
        if (!sync.accept(merged, through, generation)) return false;
        profile = merged;
        return true;
    }

    /**
     * FIRST_BOSS becomes "first_boss", which does not match the server's quest names; that is why
     * questKey spells them out separately.
     */
    private static String key(Enum<?> value) { return value.name().toLowerCase(Locale.ROOT); }
    private static String questKey(Quest q) {
        return switch (q) { case PATROL -> "patrol"; case SALVAGE -> "salvage"; case FIRST_BOSS -> "firstBoss";
            case STORM -> "storm"; case FRONTIER -> "frontier"; case LAST_LIGHT -> "lastLight"; };
    }
    /**
     * Sets a true or false flag for every constant. If the currently selected ordinal is not
     * owned, the selection is removed, so ship() and pilot() fall back to 0 and gem() to null.
     */
    private static void importOwned(JSONObject target, JSONObject source, String prefix, String list, Enum<?>[] values)
            throws JSONException {
        JSONArray owned = source.getJSONArray(list);
        for (Enum<?> value : values) {
            boolean isOwned = false;
            for (int i = 0; i < owned.length(); i++) isOwned |= key(value).equals(owned.optString(i));
            target.put(prefix + "." + value.name(), isOwned);
            if (!isOwned && target.optInt(prefix, -1) == value.ordinal()) target.remove(prefix);
        }
    }
    // Builds the shared (server-side) form of a local profile.
    private static JSONObject canonical(JSONObject absolute) throws JSONException {
        // Starting from a copy of the existing shared object lets server-only fields such as
        // mastery and shopLiveries pass through unchanged.
        JSONObject existing = absolute.optJSONObject("shared");
        JSONObject shared = existing == null ? new JSONObject() : new JSONObject(existing.toString());
        for (String name : new String[]{"credits","alloy","crystals","completed","defeated","collected"})
            shared.put(name, absolute.optLong(name, name.equals("credits") ? 260 : name.equals("alloy") ? 2 : name.equals("crystals") ? 1 : 0));
        shared.put("ships", owned(absolute, "ship", Ship.values(), Ship.KESTREL));
        shared.put("pilots", owned(absolute, "pilot", Pilot.values(), Pilot.NOVA));
        shared.put("gems", owned(absolute, "gem", Gem.values(), null));
        // Only positive local levels overwrite entries. Server gear keys that are not Gear
        // constants, such as field or thruster, are kept.
        JSONObject gear = shared.optJSONObject("gear");
        if (gear == null) gear = new JSONObject();
        for (Gear g : Gear.values()) if (absolute.optLong("gear." + g.name()) > 0)
            gear.put(key(g), absolute.optLong("gear." + g.name()));
        shared.put("gear", gear);
        // PATROL and SALVAGE send their claim counts. Every other claimed quest is sent only by
        // name in contracts.
        JSONObject repeats = new JSONObject();
        JSONArray contracts = new JSONArray();
        for (Quest q : Quest.values()) {
            long value = absolute.optLong("quest." + q.name());
            if (value <= 0) continue;
            if (q == Quest.PATROL || q == Quest.SALVAGE) repeats.put(questKey(q), value);
            else contracts.put(questKey(q));
        }
        shared.put("repeatClaims", repeats);
        shared.put("contracts", contracts);
        if (absolute.has("records")) shared.put("records", absolute.getJSONArray("records"));
        return shared;
    }
    /**
     * base is always listed, so ships always includes "kestrel". Gems pass null, so only flagged
     * gems appear.
     */
    private static JSONArray owned(JSONObject state, String prefix, Enum<?>[] values, Enum<?> base) {
        JSONArray result = new JSONArray();
        for (Enum<?> value : values)
            if (value == base || state.optBoolean(prefix + "." + value.name())) result.put(key(value));
        return result;
    }
    long credits(){ return amount("credits",260); }
    long alloy(){ return amount("alloy",2); }
    long crystals(){ return amount("crystals",1); }
    long completed(){ return amount("completed",0); }
    /**
     * Saturates so that a completed count of Long.MAX_VALUE does not overflow.
     */
    long unlocked(){ return completed()==Long.MAX_VALUE?completed():completed()+1; }
    String callsign(){ return profile.optString("callsign","ПИЛОТ 01"); }
    /**
     * index falls back to 0 for a missing or out-of-range ordinal.
     */
    Ship ship(){ return Ship.values()[index("ship",Ship.values().length,0)]; }
    Pilot pilot(){ return Pilot.values()[index("pilot",Pilot.values().length,0)]; }
    Gem gem(){ int g=index("gem",Gem.values().length,-1); return g<0?null:Gem.values()[g]; }
    boolean owns(Ship s){ return s==Ship.KESTREL || owns("ship",s); }
    boolean owns(Pilot p){ return p==Pilot.NOVA || owns("pilot",p); }
    boolean owns(Gem g){ return owns("gem",g); }
    int level(Gear g){ return (int)Math.min(g.limit,amount("gear."+g.name(),0)); }
    /**
     * Example: level 2 costs 90 + 2*80 = 250 credits.
     */
    int cost(Gear g){ return 90+level(g)*80; }
    /**
     * Owned items cost 0, so the same call both buys and switches.
     */
    boolean select(Ship value){ return purchase("ship",value,owns(value)?0:value.price); }
    boolean select(Pilot value){ return purchase("pilot",value,owns(value)?0:value.price); }
    /**
     * level and price are read before the edit; the lambda uses those captured values.
     */
    boolean improve(Gear gear){
        int level=level(gear), price=cost(gear); if(level>=gear.limit||credits()<price)return false;
        return update("upgrade",o->{put(o,"credits",credits()-price); put(o,"gear."+gear.name(),level+1);});
    }
    /**
     * Example: an unowned AMETHYST needs 5 alloy and 2 crystals. An owned gem is selected for
     * free.
     */
    boolean equip(Gem gem){
        boolean owned=owns(gem); if(!owned&&(alloy()<gem.alloy||crystals()<gem.crystals))return false;
        return update("purchase",o->{
            if(!owned){put(o,"alloy",alloy()-gem.alloy); put(o,"crystals",crystals()-gem.crystals); put(o,"gem."+gem.name(),true);}
            put(o,"gem",gem.ordinal());
        });
    }
    /**
     * Repeatable quests subtract the cycles already claimed. Example: PATROL goal 8, defeated 19,
     * 1 claim: 19 - min(2,1)*8 = 11, capped to 8, so it can be claimed again. With 2 claims the
     * result is 3.
     */
    long progress(Quest q){ long value=q==Quest.PATROL?amount("defeated",0):q==Quest.SALVAGE?amount("collected",0):completed(); if(q==Quest.PATROL||q==Quest.SALVAGE)value-=Math.min(value/q.goal,claims(q))*q.goal; return Math.min(value,q.goal); }
    boolean claimable(Quest q){return progress(q)==q.goal&&(q==Quest.PATROL||q==Quest.SALVAGE||claims(q)==0);}
    /**
     * The reward and resources are added with saturation, and the claim count grows by one.
     */
    boolean claim(Quest q){ return claimable(q)&&update("claim",o->{put(o,"quest."+q.name(),claims(q)+1);put(o,"credits",add(credits(),q.reward));put(o,"alloy",add(alloy(),2));put(o,"crystals",add(crystals(),1));});}
    /**
     * The rank lives in shared.mastery as "ship.<key>" and is clamped to 1..4; rankPrice at rank 1
     * is 110 + 90 = 200.
     */
    int rank(Ship ship){return sharedLevel("mastery","ship."+key(ship),1,4);}
    int rankPrice(Ship ship){return 110+rank(ship)*90;}
    /**
     * Mastery is written into the local shared copy. canonical copies shared as it stands, so the
     * new rank travels in the patch.
     */
    boolean improve(Ship ship){
        int rank=rank(ship),price=rankPrice(ship); if(!owns(ship)||rank>=4||credits()<price)return false;
        return update("upgrade",o->{JSONObject shared=o.optJSONObject("shared");if(shared==null)shared=new JSONObject();JSONObject mastery=shared.optJSONObject("mastery");if(mastery==null)mastery=new JSONObject();put(mastery,"ship."+key(ship),rank+1);put(shared,"mastery",mastery);put(o,"shared",shared);put(o,"credits",credits()-price);});
    }

    CombatSession.Loadout loadout(){ return loadout(ship(), false); }
    CombatSession.Loadout loadout(Ship body,boolean advanced){
        // rank is rank(body)-1, so 0..3, plus 1 when advanced. rankGem is likewise 0-based.
        Pilot pilot=pilot(); Gem gem=gem(); int rank=rank(body)-1+(advanced?1:0); int pilotRank=sharedLevel("mastery","pilot."+key(pilot),1,4); int rankGem=gem==null?0:sharedLevel("mastery","gem."+key(gem),1,4)-1;
        // Example: ARMOR level 3 on AEGIS at mastery 1 with 12 completed stages and no DIAMOND: 5
        // + 6 + 2 + 0 + min(8, 2) = 15.
        int armor=5+level(Gear.ARMOR)*2+(body==Ship.AEGIS?2+rank*2:0)+(gem==Gem.DIAMOND?2+rankGem*2:0)+(int)Math.min(8,completed()/5);
        int guard=level(Gear.SHIELD)+(int)Math.min(2,completed()/10);
        int turrets=body==Ship.KESTREL?1:2, gun=level(Gear.CANNON)+(body==Ship.AEGIS?0:rank)+(gem==Gem.RUBY?2+rankGem:0), fire=level(Gear.CANNON)/2+(body==Ship.VORTEX?2:0)+(gem==Gem.EMERALD?1:0);
        int missiles=level(Gear.ROCKETS)+(pilot==Pilot.JAX?1+pilotRank:0);
        int ultrasonic=level(Gear.SONIC)+(pilot==Pilot.ECHO?1+pilotRank:0)+(gem==Gem.AMETHYST?2+rankGem:0);
        // field and thruster come only from the server's shared gear and are clamped to 0..3.
        int force=sharedLevel("gear","field",0,3)+(pilot==Pilot.IRIS?3+pilotRank:0)+(gem==Gem.SAPPHIRE?2+rankGem:gem==Gem.DIAMOND?1:0);
        int propulsion=sharedLevel("gear","thruster",0,3)+(pilot==Pilot.NOVA?pilotRank:0)+(gem==Gem.EMERALD?2+rankGem:0);
        // Arrow cases do not fall through, and ships not listed keep their values. LYNX drops to a
        // single turret.
        switch(body){case LYNX->{propulsion+=3+rank;turrets=1;} case FALCON->missiles+=1+rank; case BASTION->{armor+=4+rank;guard+=2;}}
        // armor is capped at 42, and fire and guard at 5.
        return new CombatSession.Loadout(Math.min(42,armor),turrets,gun,Math.min(5,fire),missiles,ultrasonic,force,propulsion,Math.min(5,guard),sharedLevel("gear","laser",0,3),sharedLevel("gear","emp",0,3),sharedLevel("gear","cascade",0,3));
    }
    /**
     * A missing shared object, group or key gives floor; stored values are clamped into
     * floor..limit.
     */
    private int sharedLevel(String group,String key,int floor,int limit){JSONObject shared=profile.optJSONObject("shared");JSONObject values=shared==null?null:shared.optJSONObject(group);return values==null?floor:Math.min(limit,Math.max(floor,values.optInt(key,floor)));}

    /**
     * spoils and before are running totals for one sortie, and only their difference is applied,
     * so calling again with the last snapshot as before does not count it twice. Example: a score
     * going from 1200 to 1730 adds 1730/5 - 1200/5 = 106 credits.
     */
    boolean deposit(Loot spoils,Loot before,long stage,String callsign){
        if(spoils.equals(before))return true;
        return update("sortie",updated->{
            put(updated,"credits",add(credits(),spoils.score/5-before.score/5));
            put(updated,"alloy",add(alloy(),spoils.alloy-before.alloy));
            put(updated,"crystals",add(crystals(),spoils.crystals-before.crystals));
            put(updated,"defeated",add(amount("defeated",0),spoils.defeated-before.defeated));
            put(updated,"collected",add(amount("collected",0),spoils.collected-before.collected));
            // return here only ends the edit early; the counters already put are still written,
            // and only the score table is left alone.
            put(updated,"completed",Math.max(completed(),spoils.completed)); if(spoils.score<=0)return;
            // An existing entry for this callsign that has a higher score, or an equal score with
            // a stage at least as far, is kept as it is.
            List<Record> results=ranking(); for(Record result:results)if(result.callsign.equals(callsign)&&(result.score>spoils.score||result.score==spoils.score&&result.stage>=stage))return;
            results.removeIf(result->result.callsign.equals(callsign)); results.add(new Record(callsign,spoils.score,stage));
            // Orders by score, then stage, both descending, then by callsign, and keeps the top
            // 30.
            results.sort(Comparator.comparingLong(Record::score).reversed().thenComparing(Comparator.comparingLong(Record::stage).reversed()).thenComparing(Record::callsign));
            JSONArray table=new JSONArray(); for(Record result:results.subList(0,Math.min(30,results.size()))){JSONObject row=new JSONObject(); put(row,"callsign",result.callsign); put(row,"score",result.score); put(row,"stage",result.stage); table.put(row);} put(updated,"records",table);
        });
    }
    /**
     * Reads at most 30 rows and skips entries that are not objects.
     */
    List<Record> ranking(){ List<Record> result=new ArrayList<>(); JSONArray saved=profile.optJSONArray("records"); if(saved==null)return result; for(int i=0;i<Math.min(30,saved.length());i++){JSONObject row=saved.optJSONObject(i); if(row!=null)result.add(new Record(row.optString("callsign"),row.optLong("score"),row.optLong("stage")));} return result; }
    /**
     * Collapses Unicode whitespace to single spaces, trims and uppercases. Example: "  nova   7 "
     * becomes "NOVA 7". The result must be 1 to 18 code points of letters, digits, spaces or
     * hyphens.
     */
    boolean callsign(String value){ String name=value.replaceAll("(?U)\\s+"," ").trim().toUpperCase(Locale.ROOT); if(name.codePointCount(0,name.length())>18||!name.matches("[\\p{L}\\p{N} -]+"))return false; return update(null,o->put(o,"callsign",name)); }
    record Loot(long score, long alloy, long crystals, long defeated, long collected, long completed) {
        static final Loot EMPTY=new Loot(0,0,0,0,0,0);
        /**
         * Each field comes from a fixed slot of the combat buffer through CombatSession.wide, with
         * completed read from slot 22.
         */
        static Loot read(IntBuffer values){return new Loot(CombatSession.wide(values,24),CombatSession.wide(values,28),CombatSession.wide(values,30),CombatSession.wide(values,32),CombatSession.wide(values,34),CombatSession.wide(values,22));}
    }
    record Record(String callsign, long score, long stage) {}
    private boolean purchase(String group,Enum<?> value,int price){
        // The ownership flag and the selected ordinal are set in the same edit as the charge.
        return credits()>=price&&update("purchase",o->{put(o,"credits",credits()-price);put(o,group+"."+value.name(),true);put(o,group,value.ordinal());});
    }
    private boolean owns(String group,Enum<?> value){return profile.optBoolean(group+"."+value.name());}
    private long claims(Quest q) { return amount("quest." + q.name(), 0); }
    /**
     * Negative stored values read as 0.
     */
    private long amount(String key, long fallback) { return Math.max(0, profile.optLong(key, fallback)); }
    private int index(String key, int count, int fallback) {
        int value = profile.optInt(key, fallback);
        return value >= 0 && value < count ? value : fallback;
    }
    // Saturating addition; negative changes are ignored.
    private static long add(long value, long change) {
        // Example: add(Long.MAX_VALUE - 5, 10) returns Long.MAX_VALUE, and add(7, -3) returns 7.
        return value + Math.min(Long.MAX_VALUE - value, Math.max(0, change));
    }
    private static void put(JSONObject object, String key, Object value) {
        // The checked exception is turned into an unchecked one so lambdas can call put; update
        // catches it and returns false.
        try { object.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(key, error); }
    }
    /**
     * The patch is taken between canonical(profile) and canonical(updated), so only changes
     * visible in the shared form reach it. If the write fails or anything throws, the old profile
     * stays.
     */
    private boolean update(String origin, Consumer<JSONObject> edit) {
        if (sync == null) return false;
        try {
            JSONObject updated = new JSONObject(profile.toString());
            edit.accept(updated);
            if (!sync.write(updated, FlightSync.patch(origin, canonical(profile), canonical(updated))))
                return false;
            profile = updated;
            return true;
        } catch (JSONException | RuntimeException error) {
            return false;
        }
    }
}

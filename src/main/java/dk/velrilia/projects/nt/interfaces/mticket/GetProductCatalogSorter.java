/*
 * Turns a fetched product catalogue into the list shown for ordering. sortProducts keeps the
 * products picked by the mask given to the constructor. For each kept product,
 * addExtraProductProperties fills a new list of property rows, each a string map built by
 * setupProductProperty. Zone tickets in the NTConstants id range get adult, child and retired
 * count rows, whose ids come from the static productPairs table through getIDList, plus spacer,
 * night and payment rows; every other product gets one count row for its own id. A second static
 * table, productNightPairs, lets getNightTicketIds swap chosen day ticket ids for their night ids;
 * both tables are built once at class loading, are read-only and are shared by all instances.
 */
package dk.velrilia.projects.nt.interfaces.mticket;

import android.content.Context;
import android.util.Log;

import com.velrilia.ticketappframework.services.model.mTicketProduct;
import com.velrilia.ticketappframework.services.mticket.mTicketProductSorter;

import dk.velrilia.projects.nt.NTConstants;
import dk.velrilia.projects.nt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Kept products are the same objects that came in, changed in place by getting new property lists.
 * No list is held between calls, so per-instance state is just the mask, the Context used for
 * string resources and the adult-or-child default.
 */
public class GetProductCatalogSorter implements mTicketProductSorter {

    /**
     * Both M_TICKET_ALL and ALLOW_ALL equal -1, so passing either as the mask makes sortProducts
     * keep every product.
     */
    public static final int M_TICKET_ALL = -1;

    /**
     * Single-zone masks: sortProducts keeps only the product whose id is mask + 154. So
     * M_TICKET_ONLY_2 selects 156 (zone 2 adult) and M_TICKET_ONLY_9 selects 163 (zone 9 adult).
     */
    public static final int M_TICKET_ONLY_1 = 1;
    public static final int M_TICKET_ONLY_2 = 2;
    public static final int M_TICKET_ONLY_3 = 3;
    public static final int M_TICKET_ONLY_4 = 4;
    public static final int M_TICKET_ONLY_5 = 5;
    public static final int M_TICKET_ONLY_6 = 6;
    public static final int M_TICKET_ONLY_7 = 7;
    public static final int M_TICKET_ONLY_8 = 8;
    public static final int M_TICKET_ONLY_9 = 9;

    /**
     * sortProducts compares the mask only with ALLOW_ALL and OTHER_TICKETS_FILTER. Passing either
     * of these positive values as is falls through to the mask + 154 id match, so 9239 would look
     * for id 9393.
     */
    public static final int M_TICKET_IGNORE_ZONE_TICKETS_BUT_NOT_ONE_ZONE_TICKET = 9239;
    public static final int M_TICKET_IGNORE_ZONE_TICKETS = 9232;
    
    /**
     * Same value as M_TICKET_ALL; this is the name sortProducts tests the mask against.
     */
    public static final int ALLOW_ALL = -1;


    /**
     * The negation of 9239, so -9239. As a mask it keeps only products whose ids lie outside the
     * zone ticket range defined in NTConstants.
     */
    public static final int OTHER_TICKETS_FILTER = -M_TICKET_IGNORE_ZONE_TICKETS_BUT_NOT_ONE_ZONE_TICKET;

    // Ticket IDs
    public static final int TICKETID_ZONE1 = 2001;
    public static final int TICKETID_ZONE1_CHILD = 2011;

    public static final int TICKETID_SUNDAYTICKET = 2666;
    public static final int TICKETID_BIKE = 2060;
    public static final int TICKETID_KLIPPEKORT = 2080;
    public static final int TICKETID_24HOUR = 2062;
    public static final int TICKETID_24HOUR_CHILD = 2063;
    public static final int TICKETID_DSBADDON = 2061;
    public static final int TICKETID_CITYPASS_24 = 2064;
    public static final int TICKETID_CITYPASS_24_CHILD = 2066;
    public static final int TICKETID_CITYPASS_72 = 2065;
    public static final int TICKETID_CITYPASS_72_CHILD = 2067;

    public static final int KLIPPEKORT_TYPE = 10;

    /**
     * Zone ids follow fixed offsets per group. For zone N (2 to 26): adult is N + 154, child N +
     * 179, retired N + 204, adult night N + 229 and retired night N + 254. Zone 9 gives 163, 188,
     * 213, 238 and 263. There is no child night group.
     */
    private static final int TICKETID_ZONE2_ADULT = 156;
    private static final int TICKETID_ZONE3_ADULT = 157;
    private static final int TICKETID_ZONE4_ADULT = 158;
    private static final int TICKETID_ZONE5_ADULT = 159;
    private static final int TICKETID_ZONE6_ADULT = 160;
    private static final int TICKETID_ZONE7_ADULT = 161;
    private static final int TICKETID_ZONE8_ADULT = 162;
    private static final int TICKETID_ZONE9_ADULT = 163;
    private static final int TICKETID_ZONE10_ADULT = 164;
    private static final int TICKETID_ZONE11_ADULT = 165;
    private static final int TICKETID_ZONE12_ADULT = 166;
    private static final int TICKETID_ZONE13_ADULT = 167;
    private static final int TICKETID_ZONE14_ADULT = 168;
    private static final int TICKETID_ZONE15_ADULT = 169;
    private static final int TICKETID_ZONE16_ADULT = 170;
    private static final int TICKETID_ZONE17_ADULT = 171;
    private static final int TICKETID_ZONE18_ADULT = 172;
    private static final int TICKETID_ZONE19_ADULT = 173;
    private static final int TICKETID_ZONE20_ADULT = 174;
    private static final int TICKETID_ZONE21_ADULT = 175;
    private static final int TICKETID_ZONE22_ADULT = 176;
    private static final int TICKETID_ZONE23_ADULT = 177;
    private static final int TICKETID_ZONE24_ADULT = 178;
    private static final int TICKETID_ZONE25_ADULT = 179;
    private static final int TICKETID_ZONE26_ADULT = 180;
    /**
     * Adult night ids run from 231 to 255; productNightPairs returns them for adult ids 156 to
     * 180.
     */
    private static final int TICKETID_ZONE2_ADULT_NIGHT = 231;
    private static final int TICKETID_ZONE3_ADULT_NIGHT = 232;
    private static final int TICKETID_ZONE4_ADULT_NIGHT = 233;
    private static final int TICKETID_ZONE5_ADULT_NIGHT = 234;
    private static final int TICKETID_ZONE6_ADULT_NIGHT = 235;
    private static final int TICKETID_ZONE7_ADULT_NIGHT = 236;
    private static final int TICKETID_ZONE8_ADULT_NIGHT = 237;
    private static final int TICKETID_ZONE9_ADULT_NIGHT = 238;
    private static final int TICKETID_ZONE10_ADULT_NIGHT = 239;
    private static final int TICKETID_ZONE11_ADULT_NIGHT = 240;
    private static final int TICKETID_ZONE12_ADULT_NIGHT = 241;
    private static final int TICKETID_ZONE13_ADULT_NIGHT = 242;
    private static final int TICKETID_ZONE14_ADULT_NIGHT = 243;
    private static final int TICKETID_ZONE15_ADULT_NIGHT = 244;
    private static final int TICKETID_ZONE16_ADULT_NIGHT = 245;
    private static final int TICKETID_ZONE17_ADULT_NIGHT = 246;
    private static final int TICKETID_ZONE18_ADULT_NIGHT = 247;
    private static final int TICKETID_ZONE19_ADULT_NIGHT = 248;
    private static final int TICKETID_ZONE20_ADULT_NIGHT = 249;
    private static final int TICKETID_ZONE21_ADULT_NIGHT = 250;
    private static final int TICKETID_ZONE22_ADULT_NIGHT = 251;
    private static final int TICKETID_ZONE23_ADULT_NIGHT = 252;
    private static final int TICKETID_ZONE24_ADULT_NIGHT = 253;
    private static final int TICKETID_ZONE25_ADULT_NIGHT = 254;
    private static final int TICKETID_ZONE26_ADULT_NIGHT = 255;
    /**
     * Child ids run from 181 to 205; productNightPairs maps each of them to itself.
     */
    private static final int TICKETID_ZONE2_CHILD = 181;
    private static final int TICKETID_ZONE3_CHILD = 182;
    private static final int TICKETID_ZONE4_CHILD = 183;
    private static final int TICKETID_ZONE5_CHILD = 184;
    private static final int TICKETID_ZONE6_CHILD = 185;
    private static final int TICKETID_ZONE7_CHILD = 186;
    private static final int TICKETID_ZONE8_CHILD = 187;
    private static final int TICKETID_ZONE9_CHILD = 188;
    private static final int TICKETID_ZONE10_CHILD = 189;
    private static final int TICKETID_ZONE11_CHILD = 190;
    private static final int TICKETID_ZONE12_CHILD = 191;
    private static final int TICKETID_ZONE13_CHILD = 192;
    private static final int TICKETID_ZONE14_CHILD = 193;
    private static final int TICKETID_ZONE15_CHILD = 194;
    private static final int TICKETID_ZONE16_CHILD = 195;
    private static final int TICKETID_ZONE17_CHILD = 196;
    private static final int TICKETID_ZONE18_CHILD = 197;
    private static final int TICKETID_ZONE19_CHILD = 198;
    private static final int TICKETID_ZONE20_CHILD = 199;
    private static final int TICKETID_ZONE21_CHILD = 200;
    private static final int TICKETID_ZONE22_CHILD = 201;
    private static final int TICKETID_ZONE23_CHILD = 202;
    private static final int TICKETID_ZONE24_CHILD = 203;
    private static final int TICKETID_ZONE25_CHILD = 204;
    private static final int TICKETID_ZONE26_CHILD = 205;
    /**
     * Retired ids run from 206 to 230 and are the third field of every productPairs value.
     */
    private static final int TICKETID_ZONE2_RETIRED = 206;
    private static final int TICKETID_ZONE3_RETIRED = 207;
    private static final int TICKETID_ZONE4_RETIRED = 208;
    private static final int TICKETID_ZONE5_RETIRED = 209;
    private static final int TICKETID_ZONE6_RETIRED = 210;
    private static final int TICKETID_ZONE7_RETIRED = 211;
    private static final int TICKETID_ZONE8_RETIRED = 212;
    private static final int TICKETID_ZONE9_RETIRED = 213;
    private static final int TICKETID_ZONE10_RETIRED = 214;
    private static final int TICKETID_ZONE11_RETIRED = 215;
    private static final int TICKETID_ZONE12_RETIRED = 216;
    private static final int TICKETID_ZONE13_RETIRED = 217;
    private static final int TICKETID_ZONE14_RETIRED = 218;
    private static final int TICKETID_ZONE15_RETIRED = 219;
    private static final int TICKETID_ZONE16_RETIRED = 220;
    private static final int TICKETID_ZONE17_RETIRED = 221;
    private static final int TICKETID_ZONE18_RETIRED = 222;
    private static final int TICKETID_ZONE19_RETIRED = 223;
    private static final int TICKETID_ZONE20_RETIRED = 224;
    private static final int TICKETID_ZONE21_RETIRED = 225;
    private static final int TICKETID_ZONE22_RETIRED = 226;
    private static final int TICKETID_ZONE23_RETIRED = 227;
    private static final int TICKETID_ZONE24_RETIRED = 228;
    private static final int TICKETID_ZONE25_RETIRED = 229;
    private static final int TICKETID_ZONE26_RETIRED = 230;
    /**
     * Retired night ids run from 256 to 280; productNightPairs returns them for retired ids 206 to
     * 230.
     */
    private static final int TICKETID_ZONE2_RETIRED_NIGHT = 256;
    private static final int TICKETID_ZONE3_RETIRED_NIGHT = 257;
    private static final int TICKETID_ZONE4_RETIRED_NIGHT = 258;
    private static final int TICKETID_ZONE5_RETIRED_NIGHT = 259;
    private static final int TICKETID_ZONE6_RETIRED_NIGHT = 260;
    private static final int TICKETID_ZONE7_RETIRED_NIGHT = 261;
    private static final int TICKETID_ZONE8_RETIRED_NIGHT = 262;
    private static final int TICKETID_ZONE9_RETIRED_NIGHT = 263;
    private static final int TICKETID_ZONE10_RETIRED_NIGHT = 264;
    private static final int TICKETID_ZONE11_RETIRED_NIGHT = 265;
    private static final int TICKETID_ZONE12_RETIRED_NIGHT = 266;
    private static final int TICKETID_ZONE13_RETIRED_NIGHT = 267;
    private static final int TICKETID_ZONE14_RETIRED_NIGHT = 268;
    private static final int TICKETID_ZONE15_RETIRED_NIGHT = 269;
    private static final int TICKETID_ZONE16_RETIRED_NIGHT = 270;
    private static final int TICKETID_ZONE17_RETIRED_NIGHT = 271;
    private static final int TICKETID_ZONE18_RETIRED_NIGHT = 272;
    private static final int TICKETID_ZONE19_RETIRED_NIGHT = 273;
    private static final int TICKETID_ZONE20_RETIRED_NIGHT = 274;
    private static final int TICKETID_ZONE21_RETIRED_NIGHT = 275;
    private static final int TICKETID_ZONE22_RETIRED_NIGHT = 276;
    private static final int TICKETID_ZONE23_RETIRED_NIGHT = 277;
    private static final int TICKETID_ZONE24_RETIRED_NIGHT = 278;
    private static final int TICKETID_ZONE25_RETIRED_NIGHT = 279;
    private static final int TICKETID_ZONE26_RETIRED_NIGHT = 280;


    /**
     * Decides which products sortProducts keeps: ALLOW_ALL keeps all, OTHER_TICKETS_FILTER keeps
     * non-zone products, and any other value is a zone number that gets 154 added to it.
     */
    private int mask;
    /**
     * Source of the localised row names. When it is null, sortProducts returns its input list as
     * is and adds no properties.
     */
    private Context context;
    private boolean joinSpecialProducts;
    /**
     * Chooses whether the adult row or the child row of a zone ticket starts at 1. It stays true
     * when the three-argument constructor is used.
     */
    private boolean defaultToAdult = true;


    /**
     * Joins the three ids in each productPairs value and splits them again in getIDList, so both
     * sides must use this same separator.
     */
    private static final String divider = ";";
    /**
     * Maps each adult, child and retired zone id to one id string for getNightTicketIds: adult and
     * retired ids map to their night ids, child ids map to themselves.
     */
    private static final Map<Integer, String> productNightPairs;

    /**
     * Mapped ticket ID, e.g. TICKETID_ZONE9_ADULT (163)
     * value; a semicolon separated list with ids for ticket types. in the order Adult, Child, Retired.
     * e.g. 163;188;213
     *
     * The difference between this one and productNightPairs, is the fact
     * that this one lists the adult, child and retired tickets of the zone
     * instead of the matching night ticket.
     */
    private static final Map<Integer, String> productPairs;
    static {
        // Fills 75 keys, one per adult, child and retired id of zones 2 to 26. The three keys of a
        // zone share one value, so any member of the group yields the whole adult;child;retired
        // triple.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(TICKETID_ZONE2_ADULT, TICKETID_ZONE2_ADULT + divider + TICKETID_ZONE2_CHILD + divider + TICKETID_ZONE2_RETIRED);
        aMap.put(TICKETID_ZONE3_ADULT, TICKETID_ZONE3_ADULT + divider + TICKETID_ZONE3_CHILD + divider + TICKETID_ZONE3_RETIRED);
        aMap.put(TICKETID_ZONE4_ADULT, TICKETID_ZONE4_ADULT + divider + TICKETID_ZONE4_CHILD + divider + TICKETID_ZONE4_RETIRED);
        aMap.put(TICKETID_ZONE5_ADULT, TICKETID_ZONE5_ADULT + divider + TICKETID_ZONE5_CHILD + divider + TICKETID_ZONE5_RETIRED);
        aMap.put(TICKETID_ZONE6_ADULT, TICKETID_ZONE6_ADULT + divider + TICKETID_ZONE6_CHILD + divider + TICKETID_ZONE6_RETIRED);
        aMap.put(TICKETID_ZONE7_ADULT, TICKETID_ZONE7_ADULT + divider + TICKETID_ZONE7_CHILD + divider + TICKETID_ZONE7_RETIRED);
        aMap.put(TICKETID_ZONE8_ADULT, TICKETID_ZONE8_ADULT + divider + TICKETID_ZONE8_CHILD + divider + TICKETID_ZONE8_RETIRED);
        aMap.put(TICKETID_ZONE9_ADULT, TICKETID_ZONE9_ADULT + divider + TICKETID_ZONE9_CHILD + divider + TICKETID_ZONE9_RETIRED);
        aMap.put(TICKETID_ZONE10_ADULT, TICKETID_ZONE10_ADULT + divider + TICKETID_ZONE10_CHILD + divider + TICKETID_ZONE10_RETIRED);
        aMap.put(TICKETID_ZONE11_ADULT, TICKETID_ZONE11_ADULT + divider + TICKETID_ZONE11_CHILD + divider + TICKETID_ZONE11_RETIRED);
        aMap.put(TICKETID_ZONE12_ADULT, TICKETID_ZONE12_ADULT + divider + TICKETID_ZONE12_CHILD + divider + TICKETID_ZONE12_RETIRED);
        aMap.put(TICKETID_ZONE13_ADULT, TICKETID_ZONE13_ADULT + divider + TICKETID_ZONE13_CHILD + divider + TICKETID_ZONE13_RETIRED);
        aMap.put(TICKETID_ZONE14_ADULT, TICKETID_ZONE14_ADULT + divider + TICKETID_ZONE14_CHILD + divider + TICKETID_ZONE14_RETIRED);
        aMap.put(TICKETID_ZONE15_ADULT, TICKETID_ZONE15_ADULT + divider + TICKETID_ZONE15_CHILD + divider + TICKETID_ZONE15_RETIRED);
        aMap.put(TICKETID_ZONE16_ADULT, TICKETID_ZONE16_ADULT + divider + TICKETID_ZONE16_CHILD + divider + TICKETID_ZONE16_RETIRED);
        aMap.put(TICKETID_ZONE17_ADULT, TICKETID_ZONE17_ADULT + divider + TICKETID_ZONE17_CHILD + divider + TICKETID_ZONE17_RETIRED);
        aMap.put(TICKETID_ZONE18_ADULT, TICKETID_ZONE18_ADULT + divider + TICKETID_ZONE18_CHILD + divider + TICKETID_ZONE18_RETIRED);
        aMap.put(TICKETID_ZONE19_ADULT, TICKETID_ZONE19_ADULT + divider + TICKETID_ZONE19_CHILD + divider + TICKETID_ZONE19_RETIRED);
        aMap.put(TICKETID_ZONE20_ADULT, TICKETID_ZONE20_ADULT + divider + TICKETID_ZONE20_CHILD + divider + TICKETID_ZONE20_RETIRED);
        aMap.put(TICKETID_ZONE21_ADULT, TICKETID_ZONE21_ADULT + divider + TICKETID_ZONE21_CHILD + divider + TICKETID_ZONE21_RETIRED);
        aMap.put(TICKETID_ZONE22_ADULT, TICKETID_ZONE22_ADULT + divider + TICKETID_ZONE22_CHILD + divider + TICKETID_ZONE22_RETIRED);
        aMap.put(TICKETID_ZONE23_ADULT, TICKETID_ZONE23_ADULT + divider + TICKETID_ZONE23_CHILD + divider + TICKETID_ZONE23_RETIRED);
        aMap.put(TICKETID_ZONE24_ADULT, TICKETID_ZONE24_ADULT + divider + TICKETID_ZONE24_CHILD + divider + TICKETID_ZONE24_RETIRED);
        aMap.put(TICKETID_ZONE25_ADULT, TICKETID_ZONE25_ADULT + divider + TICKETID_ZONE25_CHILD + divider + TICKETID_ZONE25_RETIRED);
        aMap.put(TICKETID_ZONE26_ADULT, TICKETID_ZONE26_ADULT + divider + TICKETID_ZONE26_CHILD + divider + TICKETID_ZONE26_RETIRED);
        // Child keys get the same triple as their adult key; for example, 182 maps to
        // "157;182;207".
        aMap.put(TICKETID_ZONE2_CHILD, TICKETID_ZONE2_ADULT + divider + TICKETID_ZONE2_CHILD + divider + TICKETID_ZONE2_RETIRED);
        aMap.put(TICKETID_ZONE3_CHILD, TICKETID_ZONE3_ADULT + divider + TICKETID_ZONE3_CHILD + divider + TICKETID_ZONE3_RETIRED);
        aMap.put(TICKETID_ZONE4_CHILD, TICKETID_ZONE4_ADULT + divider + TICKETID_ZONE4_CHILD + divider + TICKETID_ZONE4_RETIRED);
        aMap.put(TICKETID_ZONE5_CHILD, TICKETID_ZONE5_ADULT + divider + TICKETID_ZONE5_CHILD + divider + TICKETID_ZONE5_RETIRED);
        aMap.put(TICKETID_ZONE6_CHILD, TICKETID_ZONE6_ADULT + divider + TICKETID_ZONE6_CHILD + divider + TICKETID_ZONE6_RETIRED);
        aMap.put(TICKETID_ZONE7_CHILD, TICKETID_ZONE7_ADULT + divider + TICKETID_ZONE7_CHILD + divider + TICKETID_ZONE7_RETIRED);
        aMap.put(TICKETID_ZONE8_CHILD, TICKETID_ZONE8_ADULT + divider + TICKETID_ZONE8_CHILD + divider + TICKETID_ZONE8_RETIRED);
        aMap.put(TICKETID_ZONE9_CHILD, TICKETID_ZONE9_ADULT + divider + TICKETID_ZONE9_CHILD + divider + TICKETID_ZONE9_RETIRED);
        aMap.put(TICKETID_ZONE10_CHILD, TICKETID_ZONE10_ADULT + divider + TICKETID_ZONE10_CHILD + divider + TICKETID_ZONE10_RETIRED);
        aMap.put(TICKETID_ZONE11_CHILD, TICKETID_ZONE11_ADULT + divider + TICKETID_ZONE11_CHILD + divider + TICKETID_ZONE11_RETIRED);
        aMap.put(TICKETID_ZONE12_CHILD, TICKETID_ZONE12_ADULT + divider + TICKETID_ZONE12_CHILD + divider + TICKETID_ZONE12_RETIRED);
        aMap.put(TICKETID_ZONE13_CHILD, TICKETID_ZONE13_ADULT + divider + TICKETID_ZONE13_CHILD + divider + TICKETID_ZONE13_RETIRED);
        aMap.put(TICKETID_ZONE14_CHILD, TICKETID_ZONE14_ADULT + divider + TICKETID_ZONE14_CHILD + divider + TICKETID_ZONE14_RETIRED);
        aMap.put(TICKETID_ZONE15_CHILD, TICKETID_ZONE15_ADULT + divider + TICKETID_ZONE15_CHILD + divider + TICKETID_ZONE15_RETIRED);
        aMap.put(TICKETID_ZONE16_CHILD, TICKETID_ZONE16_ADULT + divider + TICKETID_ZONE16_CHILD + divider + TICKETID_ZONE16_RETIRED);
        aMap.put(TICKETID_ZONE17_CHILD, TICKETID_ZONE17_ADULT + divider + TICKETID_ZONE17_CHILD + divider + TICKETID_ZONE17_RETIRED);
        aMap.put(TICKETID_ZONE18_CHILD, TICKETID_ZONE18_ADULT + divider + TICKETID_ZONE18_CHILD + divider + TICKETID_ZONE18_RETIRED);
        aMap.put(TICKETID_ZONE19_CHILD, TICKETID_ZONE19_ADULT + divider + TICKETID_ZONE19_CHILD + divider + TICKETID_ZONE19_RETIRED);
        aMap.put(TICKETID_ZONE20_CHILD, TICKETID_ZONE20_ADULT + divider + TICKETID_ZONE20_CHILD + divider + TICKETID_ZONE20_RETIRED);
        aMap.put(TICKETID_ZONE21_CHILD, TICKETID_ZONE21_ADULT + divider + TICKETID_ZONE21_CHILD + divider + TICKETID_ZONE21_RETIRED);
        aMap.put(TICKETID_ZONE22_CHILD, TICKETID_ZONE22_ADULT + divider + TICKETID_ZONE22_CHILD + divider + TICKETID_ZONE22_RETIRED);
        aMap.put(TICKETID_ZONE23_CHILD, TICKETID_ZONE23_ADULT + divider + TICKETID_ZONE23_CHILD + divider + TICKETID_ZONE23_RETIRED);
        aMap.put(TICKETID_ZONE24_CHILD, TICKETID_ZONE24_ADULT + divider + TICKETID_ZONE24_CHILD + divider + TICKETID_ZONE24_RETIRED);
        aMap.put(TICKETID_ZONE25_CHILD, TICKETID_ZONE25_ADULT + divider + TICKETID_ZONE25_CHILD + divider + TICKETID_ZONE25_RETIRED);
        aMap.put(TICKETID_ZONE26_CHILD, TICKETID_ZONE26_ADULT + divider + TICKETID_ZONE26_CHILD + divider + TICKETID_ZONE26_RETIRED);
        // Retired keys get the triple as well; for example, 230 maps to "180;205;230".
        aMap.put(TICKETID_ZONE2_RETIRED, TICKETID_ZONE2_ADULT + divider + TICKETID_ZONE2_CHILD + divider + TICKETID_ZONE2_RETIRED);
        aMap.put(TICKETID_ZONE3_RETIRED, TICKETID_ZONE3_ADULT + divider + TICKETID_ZONE3_CHILD + divider + TICKETID_ZONE3_RETIRED);
        aMap.put(TICKETID_ZONE4_RETIRED, TICKETID_ZONE4_ADULT + divider + TICKETID_ZONE4_CHILD + divider + TICKETID_ZONE4_RETIRED);
        aMap.put(TICKETID_ZONE5_RETIRED, TICKETID_ZONE5_ADULT + divider + TICKETID_ZONE5_CHILD + divider + TICKETID_ZONE5_RETIRED);
        aMap.put(TICKETID_ZONE6_RETIRED, TICKETID_ZONE6_ADULT + divider + TICKETID_ZONE6_CHILD + divider + TICKETID_ZONE6_RETIRED);
        aMap.put(TICKETID_ZONE7_RETIRED, TICKETID_ZONE7_ADULT + divider + TICKETID_ZONE7_CHILD + divider + TICKETID_ZONE7_RETIRED);
        aMap.put(TICKETID_ZONE8_RETIRED, TICKETID_ZONE8_ADULT + divider + TICKETID_ZONE8_CHILD + divider + TICKETID_ZONE8_RETIRED);
        aMap.put(TICKETID_ZONE9_RETIRED, TICKETID_ZONE9_ADULT + divider + TICKETID_ZONE9_CHILD + divider + TICKETID_ZONE9_RETIRED);
        aMap.put(TICKETID_ZONE10_RETIRED, TICKETID_ZONE10_ADULT + divider + TICKETID_ZONE10_CHILD + divider + TICKETID_ZONE10_RETIRED);
        aMap.put(TICKETID_ZONE11_RETIRED, TICKETID_ZONE11_ADULT + divider + TICKETID_ZONE11_CHILD + divider + TICKETID_ZONE11_RETIRED);
        aMap.put(TICKETID_ZONE12_RETIRED, TICKETID_ZONE12_ADULT + divider + TICKETID_ZONE12_CHILD + divider + TICKETID_ZONE12_RETIRED);
        aMap.put(TICKETID_ZONE13_RETIRED, TICKETID_ZONE13_ADULT + divider + TICKETID_ZONE13_CHILD + divider + TICKETID_ZONE13_RETIRED);
        aMap.put(TICKETID_ZONE14_RETIRED, TICKETID_ZONE14_ADULT + divider + TICKETID_ZONE14_CHILD + divider + TICKETID_ZONE14_RETIRED);
        aMap.put(TICKETID_ZONE15_RETIRED, TICKETID_ZONE15_ADULT + divider + TICKETID_ZONE15_CHILD + divider + TICKETID_ZONE15_RETIRED);
        aMap.put(TICKETID_ZONE16_RETIRED, TICKETID_ZONE16_ADULT + divider + TICKETID_ZONE16_CHILD + divider + TICKETID_ZONE16_RETIRED);
        aMap.put(TICKETID_ZONE17_RETIRED, TICKETID_ZONE17_ADULT + divider + TICKETID_ZONE17_CHILD + divider + TICKETID_ZONE17_RETIRED);
        aMap.put(TICKETID_ZONE18_RETIRED, TICKETID_ZONE18_ADULT + divider + TICKETID_ZONE18_CHILD + divider + TICKETID_ZONE18_RETIRED);
        aMap.put(TICKETID_ZONE19_RETIRED, TICKETID_ZONE19_ADULT + divider + TICKETID_ZONE19_CHILD + divider + TICKETID_ZONE19_RETIRED);
        aMap.put(TICKETID_ZONE20_RETIRED, TICKETID_ZONE20_ADULT + divider + TICKETID_ZONE20_CHILD + divider + TICKETID_ZONE20_RETIRED);
        aMap.put(TICKETID_ZONE21_RETIRED, TICKETID_ZONE21_ADULT + divider + TICKETID_ZONE21_CHILD + divider + TICKETID_ZONE21_RETIRED);
        aMap.put(TICKETID_ZONE22_RETIRED, TICKETID_ZONE22_ADULT + divider + TICKETID_ZONE22_CHILD + divider + TICKETID_ZONE22_RETIRED);
        aMap.put(TICKETID_ZONE23_RETIRED, TICKETID_ZONE23_ADULT + divider + TICKETID_ZONE23_CHILD + divider + TICKETID_ZONE23_RETIRED);
        aMap.put(TICKETID_ZONE24_RETIRED, TICKETID_ZONE24_ADULT + divider + TICKETID_ZONE24_CHILD + divider + TICKETID_ZONE24_RETIRED);
        aMap.put(TICKETID_ZONE25_RETIRED, TICKETID_ZONE25_ADULT + divider + TICKETID_ZONE25_CHILD + divider + TICKETID_ZONE25_RETIRED);
        aMap.put(TICKETID_ZONE26_RETIRED, TICKETID_ZONE26_ADULT + divider + TICKETID_ZONE26_CHILD + divider + TICKETID_ZONE26_RETIRED);
        // Wrapped read-only so the shared table cannot change after class loading; a put on it
        // throws UnsupportedOperationException.
        productPairs = Collections.unmodifiableMap(aMap);
    }

    static {
        // Values here are single ids with no divider, so getNightTicketIds can add them to its
        // result directly.
        Map<Integer, String> aMap = new HashMap<Integer, String>();
        aMap.put(TICKETID_ZONE2_ADULT, String.valueOf(TICKETID_ZONE2_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE3_ADULT, String.valueOf(TICKETID_ZONE3_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE4_ADULT, String.valueOf(TICKETID_ZONE4_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE5_ADULT, String.valueOf(TICKETID_ZONE5_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE6_ADULT, String.valueOf(TICKETID_ZONE6_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE7_ADULT, String.valueOf(TICKETID_ZONE7_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE8_ADULT, String.valueOf(TICKETID_ZONE8_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE9_ADULT, String.valueOf(TICKETID_ZONE9_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE10_ADULT, String.valueOf(TICKETID_ZONE10_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE11_ADULT, String.valueOf(TICKETID_ZONE11_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE12_ADULT, String.valueOf(TICKETID_ZONE12_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE13_ADULT, String.valueOf(TICKETID_ZONE13_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE14_ADULT, String.valueOf(TICKETID_ZONE14_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE15_ADULT, String.valueOf(TICKETID_ZONE15_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE16_ADULT, String.valueOf(TICKETID_ZONE16_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE17_ADULT, String.valueOf(TICKETID_ZONE17_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE18_ADULT, String.valueOf(TICKETID_ZONE18_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE19_ADULT, String.valueOf(TICKETID_ZONE19_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE20_ADULT, String.valueOf(TICKETID_ZONE20_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE21_ADULT, String.valueOf(TICKETID_ZONE21_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE22_ADULT, String.valueOf(TICKETID_ZONE22_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE23_ADULT, String.valueOf(TICKETID_ZONE23_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE24_ADULT, String.valueOf(TICKETID_ZONE24_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE25_ADULT, String.valueOf(TICKETID_ZONE25_ADULT_NIGHT));
        aMap.put(TICKETID_ZONE26_ADULT, String.valueOf(TICKETID_ZONE26_ADULT_NIGHT));
        // Child ids map to themselves because no child night ids exist; 181 yields "181".
        aMap.put(TICKETID_ZONE2_CHILD, String.valueOf(TICKETID_ZONE2_CHILD));
        aMap.put(TICKETID_ZONE3_CHILD, String.valueOf(TICKETID_ZONE3_CHILD));
        aMap.put(TICKETID_ZONE4_CHILD, String.valueOf(TICKETID_ZONE4_CHILD));
        aMap.put(TICKETID_ZONE5_CHILD, String.valueOf(TICKETID_ZONE5_CHILD));
        aMap.put(TICKETID_ZONE6_CHILD, String.valueOf(TICKETID_ZONE6_CHILD));
        aMap.put(TICKETID_ZONE7_CHILD, String.valueOf(TICKETID_ZONE7_CHILD));
        aMap.put(TICKETID_ZONE8_CHILD, String.valueOf(TICKETID_ZONE8_CHILD));
        aMap.put(TICKETID_ZONE9_CHILD, String.valueOf(TICKETID_ZONE9_CHILD));
        aMap.put(TICKETID_ZONE10_CHILD, String.valueOf(TICKETID_ZONE10_CHILD));
        aMap.put(TICKETID_ZONE11_CHILD, String.valueOf(TICKETID_ZONE11_CHILD));
        aMap.put(TICKETID_ZONE12_CHILD, String.valueOf(TICKETID_ZONE12_CHILD));
        aMap.put(TICKETID_ZONE13_CHILD, String.valueOf(TICKETID_ZONE13_CHILD));
        aMap.put(TICKETID_ZONE14_CHILD, String.valueOf(TICKETID_ZONE14_CHILD));
        aMap.put(TICKETID_ZONE15_CHILD, String.valueOf(TICKETID_ZONE15_CHILD));
        aMap.put(TICKETID_ZONE16_CHILD, String.valueOf(TICKETID_ZONE16_CHILD));
        aMap.put(TICKETID_ZONE17_CHILD, String.valueOf(TICKETID_ZONE17_CHILD));
        aMap.put(TICKETID_ZONE18_CHILD, String.valueOf(TICKETID_ZONE18_CHILD));
        aMap.put(TICKETID_ZONE19_CHILD, String.valueOf(TICKETID_ZONE19_CHILD));
        aMap.put(TICKETID_ZONE20_CHILD, String.valueOf(TICKETID_ZONE20_CHILD));
        aMap.put(TICKETID_ZONE21_CHILD, String.valueOf(TICKETID_ZONE21_CHILD));
        aMap.put(TICKETID_ZONE22_CHILD, String.valueOf(TICKETID_ZONE22_CHILD));
        aMap.put(TICKETID_ZONE23_CHILD, String.valueOf(TICKETID_ZONE23_CHILD));
        aMap.put(TICKETID_ZONE24_CHILD, String.valueOf(TICKETID_ZONE24_CHILD));
        aMap.put(TICKETID_ZONE25_CHILD, String.valueOf(TICKETID_ZONE25_CHILD));
        aMap.put(TICKETID_ZONE26_CHILD, String.valueOf(TICKETID_ZONE26_CHILD));
        // Retired ids map to their retired night ids; for example, 206 yields "256".
        aMap.put(TICKETID_ZONE2_RETIRED, String.valueOf(TICKETID_ZONE2_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE3_RETIRED, String.valueOf(TICKETID_ZONE3_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE4_RETIRED, String.valueOf(TICKETID_ZONE4_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE5_RETIRED, String.valueOf(TICKETID_ZONE5_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE6_RETIRED, String.valueOf(TICKETID_ZONE6_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE7_RETIRED, String.valueOf(TICKETID_ZONE7_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE8_RETIRED, String.valueOf(TICKETID_ZONE8_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE9_RETIRED, String.valueOf(TICKETID_ZONE9_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE10_RETIRED, String.valueOf(TICKETID_ZONE10_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE11_RETIRED, String.valueOf(TICKETID_ZONE11_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE12_RETIRED, String.valueOf(TICKETID_ZONE12_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE13_RETIRED, String.valueOf(TICKETID_ZONE13_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE14_RETIRED, String.valueOf(TICKETID_ZONE14_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE15_RETIRED, String.valueOf(TICKETID_ZONE15_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE16_RETIRED, String.valueOf(TICKETID_ZONE16_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE17_RETIRED, String.valueOf(TICKETID_ZONE17_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE18_RETIRED, String.valueOf(TICKETID_ZONE18_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE19_RETIRED, String.valueOf(TICKETID_ZONE19_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE20_RETIRED, String.valueOf(TICKETID_ZONE20_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE21_RETIRED, String.valueOf(TICKETID_ZONE21_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE22_RETIRED, String.valueOf(TICKETID_ZONE22_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE23_RETIRED, String.valueOf(TICKETID_ZONE23_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE24_RETIRED, String.valueOf(TICKETID_ZONE24_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE25_RETIRED, String.valueOf(TICKETID_ZONE25_RETIRED_NIGHT));
        aMap.put(TICKETID_ZONE26_RETIRED, String.valueOf(TICKETID_ZONE26_RETIRED_NIGHT));
        // Read-only, like productPairs, and shared by every instance.
        productNightPairs = Collections.unmodifiableMap(aMap);
    }

    /**
     * Leaves defaultToAdult at true, so the adult row of a zone ticket starts at 1 and the child
     * row at 0.
     */
    public GetProductCatalogSorter(Context context, int mask, boolean joinSpecialProducts) {
        this.context = context;
        this.mask = mask;
        this.joinSpecialProducts = joinSpecialProducts;
    }

    /**
     * With defaultToAdult false, the child row starts at 1 and the adult row at 0. The retired row
     * starts at 0 either way.
     */
    public GetProductCatalogSorter(Context context, int mask, boolean joinSpecialProducts, boolean defaultToAdult) {
        this.context = context;
        this.mask = mask;
        this.joinSpecialProducts = joinSpecialProducts;
        this.defaultToAdult = defaultToAdult;
    }

    // Method to sort product catalog
    @Override
    public ArrayList<mTicketProduct> sortProducts(ArrayList<mTicketProduct> products) {
        // Without a Context the row names cannot be read from resources, so the method skips all
        // work and hands back the same list it was given.
        if (context != null) {
            // The result is built in a new list, in input order. Products that fail the mask are
            // left out of it, while the input list keeps its own size and order.
            ArrayList<mTicketProduct> sortedProducts = new ArrayList<>();

            // The input list must be non-null here, because the enhanced for loop reads it
            // directly.
            for (mTicketProduct product : products) {
                // Include all products into list
                if (mask == ALLOW_ALL) {
                    // No filtering in this branch: every product, zone ticket or not, gets its
                    // property rows and is kept.
                    sortedProducts.add(addExtraProductProperties(product));
                } else if (mask == OTHER_TICKETS_FILTER) {
                    // Ignore zone tickets
                    if (product.getId() < NTConstants.PRODUCT_ID_RANGE_ADULT_START || product.getId() > NTConstants.PRODUCT_ID_RANGE_RETIRED_NIGHT_END) {
                        // A product is kept only if its id is below PRODUCT_ID_RANGE_ADULT_START
                        // or above PRODUCT_ID_RANGE_RETIRED_NIGHT_END. Ids equal to either bound
                        // count as zone ids and are dropped.
                        sortedProducts.add(addExtraProductProperties(product));
                    }
                } else {
                    // Only include the product selected by the mask:
                    // mask N matches the zone N adult ticket (id N + 154)
                    if ((mask + 154) == product.getId()) {
                        // With mask 5, only id 159 (zone 5 adult) passes. If no product has that
                        // id, an empty list comes back.
                        sortedProducts.add(addExtraProductProperties(product));
                    }
                }

            }

            // Rebinding the parameter lets the single return below give the filtered list when a
            // Context exists and the original list when it does not.
            products = sortedProducts;
        }
        return products;
    }

    /**
     * Uses the productPairs map to find the matching ids for a product ticket
     * @param id Product ID
     * @return array of ids
     */
    private String[] getIDList(int id) {
        // Keys exist only for the adult, child and retired ids of zones 2 to 26, so any other id
        // yields null here.
        String ids = productPairs.get(id);
        String[] idList = null;
        if(ids != null) {
            // The split gives three strings in adult, child, retired order; for example, 157 gives
            // "157", "182" and "207".
            idList = ids.split(divider);
        }
        // Returns null for ids that are not keys of productPairs. addExtraProductProperties
        // indexes the array at 0 to 2 right away, so its callers must pass an id that is a key.
        return idList;
    }

    /**
     * Builds the ordered rows that describe how a product is ordered. Each row is a map from
     * setupProductProperty, and the rows end up in the order they are added here.
     */
    private mTicketProduct addExtraProductProperties(mTicketProduct product) {

        // Both bounds are inclusive, and the range ends at the retired range, not the retired
        // night range. Night ids that reach this method, for example under ALLOW_ALL, therefore
        // take the single-row branch below.
        if(product.getId() >=NTConstants.PRODUCT_ID_RANGE_ADULT_START && product.getId() <=NTConstants.PRODUCT_ID_RANGE_RETIRED_END) {
            /*
            Multi tickets, 
            Populate the properties for adult, child and retired
             */
            product.setProperties(new ArrayList<>());
            // Every id inside this range must be a key of productPairs. Otherwise getIDList
            // returns null and the next line throws NullPointerException.
            String[] idlist = getIDList(product.getId());
            // The adult row's productId is the group's adult id even when the product itself is
            // the child or retired ticket, so a catalogue entry 182 still gets a first row for
            // 157. Every count row here has maxValue "8".
            product.getProperties().add(setupProductProperty(idlist[0], context.getString(R.string.ticket_product_adults), defaultToAdult?"1":"0", "uint", "OrderOptionTableTop", "8"));
            // The child default mirrors the adult one: "0" when defaultToAdult is true and "1"
            // otherwise, so exactly one of the two rows starts at 1.
            product.getProperties().add(setupProductProperty(idlist[1], context.getString(R.string.ticket_product_children), defaultToAdult?"0":"1", "uint", "OrderOptionTableMid", "8"));
            // The retired row always starts at 0, whatever defaultToAdult says.
            product.getProperties().add(setupProductProperty(idlist[2], context.getString(R.string.ticket_product_retired_more), "0", "uint", "OrderOptionTableLow", "8"));
            // Spacer rows carry "-1337" in place of a ticket id, an empty name and image, and
            // maxValue "1"; only the type string tells these fixed rows apart.
            product.getProperties().add(setupProductProperty("-1337", "", "0", "space", "", "1"));

            // Add the night ticket property too
            product.getProperties().add(setupProductProperty("-1337", "", "0", "night", "", "1"));

            // A second spacer after the night row, so the night row sits between two spacers.
            product.getProperties().add(setupProductProperty("-1337", "", "0", "space", "", "1"));
            // The payment row has default "1" and the literal text "(null)" as maxValue, the same
            // in both branches; zone tickets end up with seven rows.
            product.getProperties().add(setupProductProperty("-1337", "", "1", "payment", "", "(null)"));
        } else {
            // Each branch gives the product a new empty list before adding, so rows go into that
            // new list and not into whatever list the product held before.
            product.setProperties(new ArrayList<>());
            // One count row under the product's own id, turned into text by string concatenation,
            // starting at 1 with max 8. Its name is a fixed literal, not a string resource.
            product.getProperties().add(setupProductProperty(""+product.getId(), "Antal", "1", "uint", "ConfirmOrderOptionLonely", "8"));
            // The same spacer and payment rows as in the zone branch, so non-zone products end up
            // with three rows.
            product.getProperties().add(setupProductProperty("-1337", "", "0", "space", "", "1"));
            product.getProperties().add(setupProductProperty("-1337", "", "1", "payment", "", "(null)"));
        }
        return product;
    }

    /**
     * All six values are stored as strings under fixed keys. Whoever reads the properties must use
     * these key names and parse defaultValue and maxValue themselves.
     */
    private HashMap<String, String> setupProductProperty(String productId, String name, String defaultValue, String type, String img, String maxValue) {
        HashMap<String, String> productProperty = new HashMap<String, String>();
        productProperty.put("productId", productId);
        productProperty.put("name", name);
        productProperty.put("defaultValue", defaultValue);
        productProperty.put("maxValue", maxValue);
        productProperty.put("type", type);
        productProperty.put("img", img);
        // A new map is made on each call, so no two rows share a map.
        return productProperty;
    }

    /**
     * Returns the list of night products corresponding to the corresponding normal products.
     * E.g. given 156 it returns 231 for night products corresponding to zone 2.
     * @param selectedProducts list of product ids
     * @return required night products
     */
    public ArrayList<String> getNightTicketIds(ArrayList<String> selectedProducts) {
        // The output follows input order and can be shorter than the input, because unmapped ids
        // are skipped; duplicate inputs give duplicate outputs.
        ArrayList<String> nightProducts = new ArrayList<>();

        // Debug log of the table size only; it has no effect on the result.
        Log.d(getClass().getSimpleName(), "size of productNightPairs: " + productNightPairs.size());

        for (String pId : selectedProducts) {
            // Each id is parsed with Integer.valueOf, so a non-numeric string throws
            // NumberFormatException and ends the whole call. For example, "156" gives "231", "181"
            // gives "181" and "206" gives "256".
            String nId = productNightPairs.get(Integer.valueOf(pId));
            if(nId != null) {
                nightProducts.add(nId);
            } else {
                // Ids with no night entry, such as the zone 1 ids 2001 and 2011, are logged as
                // errors and left out rather than failing the call.
                Log.e(getClass().getSimpleName(), "Could not find night product id for id: "
                        + pId);
            }
        }
        // Always a new list, never null; it is empty if the input was empty or no id matched.
        return nightProducts;
    }
}

/*
 * Holds per-country constants for reading market quote replies: field separator, decimal and
 * thousand marks, line ending and quote character, language tag and region, time-zone ID, and a
 * short code string for each of fourteen countries. It has only public static final String fields
 * and no methods or mutable state. Callers pick a country by naming the field with the matching
 * suffix. Nothing but that naming links a country's separator, marks, tag, zone and code.
 */
package com.ralvivel.stockwatcher;

// Server for static constants usefull across the app
public final class Server {


    // //////////////////////////////////////////////////////////////////////  ///////
    // MARKET QUOTES CONSTANTS /////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    // Country-specific formats of market replies (separators, decimal and thousand marks)
    public static final String SEPARATOR_US ="," ;
    /**
     * Together with the comma separator above, a US reply writes 1234.5 as 1,234.5, so here the
     * thousand mark and the field separator are the same character.
     */
    public static final String DECIMAL_US =".";
    public static final String THOUSAND_US =",";
    /**
     * Language tag in language-region form, such as en-US, which Locale.forLanguageTag can parse
     * into a Locale.
     */
    public static final String LANG_US = "en-US";
    /**
     * Equals the part of LANG_US after the hyphen, and every REGION_ constant in this class
     * mirrors its LANG_ tag the same way.
     */
    public static final String REGION_US = "US";
    /**
     * Every RETURN_ constant is a single line feed, so rows end the same way for all fourteen
     * countries.
     */
    public static final String RETURN_US ="\n";
    /**
     * A single double-quote character, and every QUOTE_ constant in the class holds this same
     * value.
     */
    public static final String QUOTE_US = "\"";

    //////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_UK =",";
    public static final String DECIMAL_UK =".";
    public static final String THOUSAND_UK =",";
    public static final String LANG_UK = "en-GB";
    /**
     * The region is GB, while the UK code further down is uk, so the region and the code are not
     * interchangeable for this country.
     */
    public static final String REGION_UK = "GB";

    public static final String RETURN_UK ="\n";
    public static final String QUOTE_UK = "\"";

    //////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_CANADA =",";
    public static final String DECIMAL_CANADA =".";
    public static final String THOUSAND_CANADA =",";
    public static final String LANG_CANADA = "en-CA";
    public static final String REGION_CANADA = "CA";

    public static final String RETURN_CANADA ="\n";
    public static final String QUOTE_CANADA = "\"";

    //////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_FRANCE =",";
    /**
     * From here on some blocks use a comma as the decimal mark, which is the same character as
     * their comma field separator.
     */
    public static final String DECIMAL_FRANCE =",";
    /**
     * With the comma decimal mark above, 1234.5 is written 1 234,5.
     */
    public static final String THOUSAND_FRANCE =" ";  //is a space
    public static final String LANG_FRANCE = "fr-FR";
    public static final String REGION_FRANCE = "FR";

    public static final String QUOTE_FRANCE = "\"";
    public static final String RETURN_FRANCE ="\n";

    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_GERMANY =",";
    /**
     * The marks are swapped relative to the US block, so 1234.5 is written 1.234,5, and the
     * decimal comma is the same character as the field separator.
     */
    public static final String DECIMAL_GERMANY =",";
    public static final String THOUSAND_GERMANY =".";
    public static final String LANG_GERMANY = "de-DE";
    public static final String REGION_GERMANY = "DE";

    public static final String QUOTE_GERMANY = "\"";
    public static final String RETURN_GERMANY ="\n";

    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_ITALY =",";
    /**
     * Same decimal and thousand marks as the Germany block.
     */
    public static final String DECIMAL_ITALY =",";
    public static final String THOUSAND_ITALY =".";
    public static final String LANG_ITALY = "it-IT";
    public static final String REGION_ITALY= "IT";

    public static final String QUOTE_ITALY = "\"";
    public static final String RETURN_ITALY ="\n";

    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_SPAIN =",";
    /**
     * Same marks as the Germany block, although Mexico below shares the es language and uses the
     * US marks instead.
     */
    public static final String DECIMAL_SPAIN =",";
    public static final String THOUSAND_SPAIN =".";
    public static final String LANG_SPAIN = "es-ES";
    public static final String REGION_SPAIN = "ES";

    public static final String QUOTE_SPAIN = "\"";
    public static final String RETURN_SPAIN ="\n";

    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_BRASIL =",";
    /**
     * Same marks as the Germany block, so 1234.5 is written 1.234,5.
     */
    public static final String DECIMAL_BRASIL =",";
    public static final String THOUSAND_BRASIL =".";
    public static final String LANG_BRASIL = "pt-BR";
    public static final String REGION_BRASIL = "BR";


    public static final String QUOTE_BRASIL = "\"";
    public static final String RETURN_BRASIL ="\n";
    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_MEXICO =",";
    /**
     * Mexico uses the US marks while Spain and Argentina use the German ones, so the language part
     * of a tag alone does not decide the number format.
     */
    public static final String DECIMAL_MEXICO =".";
    public static final String THOUSAND_MEXICO =",";
    public static final String LANG_MEXICO = "es-MX";
    public static final String REGION_MEXICO = "MX";


    public static final String QUOTE_MEXICO = "\"";
    public static final String RETURN_MEXICO ="\n";
    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_ARGENTINA =",";
    /**
     * Same marks as the Germany block.
     */
    public static final String DECIMAL_ARGENTINA =",";
    public static final String THOUSAND_ARGENTINA =".";
    public static final String LANG_ARGENTINA = "es-AR";
    public static final String REGION_ARGENTINA= "AR";

    public static final String QUOTE_ARGENTINA = "\"";
    public static final String RETURN_ARGENTINA ="\n";

    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_AUSTRALIA =",";
    /**
     * Same marks as the US block, so 1234.5 is written 1,234.5.
     */
    public static final String DECIMAL_AUSTRALIA =".";
    public static final String THOUSAND_AUSTRALIA =",";
    public static final String LANG_AUSTRALIA = "en-AU";
    public static final String REGION_AUSTRALIA = "AU";

    public static final String QUOTE_AUSTRALIA = "\"";
    public static final String RETURN_AUSTRALIA ="\n";
    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_NEWZEALAND =",";
    /**
     * Same marks as the US block.
     */
    public static final String DECIMAL_NEWZEALAND =".";
    public static final String THOUSAND_NEWZEALAND =",";
    public static final String LANG_NEWZEALAND = "en-NZ";
    public static final String REGION_NEWZEALAND = "NZ";

    public static final String QUOTE_NEWZEALAND = "\"";
    public static final String RETURN_NEWZEALAND ="\n";
    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_SINGAPORE =",";
    /**
     * Same marks as the US block.
     */
    public static final String DECIMAL_SINGAPORE =".";
    public static final String THOUSAND_SINGAPORE =",";
    public static final String LANG_SINGAPORE = "en-SG";
    public static final String REGION_SINGAPORE = "SG";

    public static final String QUOTE_SINGAPORE = "\"";
    public static final String RETURN_SINGAPORE ="\n";
    ////////////////////////////////////////////////////////////////////////////////////
    public static final String SEPARATOR_INDIA =",";
    /**
     * Same marks as the US block.
     */
    public static final String DECIMAL_INDIA =".";
    public static final String THOUSAND_INDIA =",";
    public static final String LANG_INDIA = "en-IN";
    public static final String REGION_INDIA = "IN";

    public static final String QUOTE_INDIA = "\"";
    public static final String RETURN_INDIA ="\n";

    ////////////////////////////////////////////////////////////////////////////////////
    // Time zones
    public static final String TIMEZONE_UK="Europe/London"; // Greenwich
    /**
     * The time zones are IANA zone IDs. ZoneId.of throws on an ID it does not know, while
     * TimeZone.getTimeZone quietly falls back to GMT, so a misspelt ID here can shift times
     * without any error.
     */
    public static final String TIMEZONE_US="America/New_York";  // NYC
    public static final String TIMEZONE_CANADA="America/Toronto";
    public static final String TIMEZONE_GERMANY="Europe/Berlin";
    public static final String TIMEZONE_FRANCE="Europe/Paris";
    public static final String TIMEZONE_SPAIN="Europe/Madrid";
    public static final String TIMEZONE_ITALY="Europe/Rome";
    public static final String TIMEZONE_MEXICO="America/Mexico_City";
    /**
     * This zone ID has three levels, so code that splits IDs on the slash must not assume two
     * parts.
     */
    public static final String TIMEZONE_ARGENTINA="America/Argentina/Buenos_Aires";
    public static final String TIMEZONE_BRASIL= "America/Sao_Paulo";
    public static final String TIMEZONE_AUSTRALIA="Australia/Sydney";
    public static final String TIMEZONE_NEWZEALAND="Pacific/Auckland";
    public static final String TIMEZONE_SINGAPORE="Asia/Singapore";
    public static final String TIMEZONE_INDIA="Asia/Calcutta";

    /**
     * The country codes are lowercase two-letter strings, except the US one, whose value is the
     * word download, so code that expects two letters for every country does not hold for the US.
     */
    public static final String US="download";
    /**
     * The code is uk, while REGION_UK is GB.
     */
    public static final String UK="uk";
    public static final String CANADA="ca";
    public static final String GERMANY="de";
    public static final String FRANCE="fr";
    public static final String SPAIN="es";
    public static final String ITALY="it";
    public static final String MEXICO="mx";
    public static final String ARGENTINA="ar";
    public static final String BRASIL="br";
    public static final String AUSTRALIA="au";
    public static final String NEWZEALAND="nz";
    public static final String SINGAPORE="sg";
    public static final String INDIA="in";





} // end Server

/*
 * Runs an in-app shop over HTTPS: it loads a catalog of offers, creates checkout orders and polls
 * their status. The current purchase attempt is kept in private preferences so it survives
 * restarts. The usual sequence is catalog(), then newAttempt() to store a fresh attempt, then
 * create() to post it, then status() to poll, then clear() once it is finished. POST calls need an
 * eligible connection, whose code is sent as a bearer token. Non-200 replies become Rejected,
 * carrying the server's error code.
 */
package ru.zennoto.skybreak.patrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FlightShop
{
    /**
     * Holds the id, sku and amount keys of at most one attempt; each remember() overwrites the
     * previous one.
     */
    private final SharedPreferences pending;
    private final boolean qa;

    FlightShop( Context context )
    {
        pending = context.getSharedPreferences( "flight-shop-order", Context.MODE_PRIVATE );
        // Compared with the catalog's "test" flag, so a build whose package ends in ".qa" only
        // accepts test catalogs.
        qa = context.getPackageName().endsWith( ".qa" );
    }

    boolean eligible( FlightSync.Connection connection )
    {
        return connection != null && FlightSync.DEFAULT_ENDPOINT.equals( connection.endpoint() );
    }

    Attempt pending()
    {
        // If any key is missing or fails validation, null is returned instead of a partial
        // attempt.
        String id = pending.getString( "id", "" );
        Item item = Item.from( pending.getString( "sku", "" ) );
        String amount = pending.getString( "amount", "" );

        return item != null && validId( id ) && validMoney( amount ) ? new Attempt( id, new Offer( item, amount ) ) : null;
    }

    Attempt newAttempt( Offer offer ) throws IOException
    {
        // UUID.toString() gives lowercase 8-4-4-4-12 hex, which passes validId().
        Attempt attempt = new Attempt( UUID.randomUUID().toString(), offer );

        // The attempt is saved before it is returned, so it can be recovered through pending()
        // even if the app dies after the order is sent.
        remember( attempt );
        return attempt;
    }

    void remember( Attempt attempt ) throws IOException
    {
        SharedPreferences.Editor editor = pending.edit();
        editor.putString( "id", attempt.id );
        editor.putString( "sku", attempt.offer.item.sku );
        editor.putString( "amount", attempt.offer.amount );
        // commit() writes synchronously; a failed write throws so the caller never goes on with an
        // attempt that was not saved.
        if( !editor.commit() )
            throw new IOException( "Could not save checkout" );
    }

    boolean clear()
    {
        return pending.edit().clear().commit();
    }

    Catalog catalog() throws IOException, JSONException
    {
        // The catalog is fetched with a GET and no connection, so it carries no authorization
        // header.
        JSONObject root = request( "/catalog", null, null );
        // A catalog from the wrong environment or in another currency offers nothing
        if( root.optBoolean( "test" ) != qa || !"RUB".equals( root.optString( "currency" ) ) )
            return new Catalog( Collections.emptyList(), false );

        ArrayList<Offer> offers = new ArrayList<>();
        JSONArray array = root.getJSONArray( "offers" );
        for( int i = 0; i < array.length(); i++ )
        {
            JSONObject json = array.getJSONObject( i );
            Item item = Item.from( json.getString( "sku" ) );
            String amount = json.getString( "amount" );
            // Offers with an unknown sku or a malformed amount are dropped without any error.
            if( item != null && validMoney( amount ) )
                offers.add( new Offer( item, amount ) );
        }
        return new Catalog( offers, root.optBoolean( "receiptEmailRequired" ) );
    }

    Order create( FlightSync.Connection connection, String generation, Attempt attempt, String email ) throws IOException, JSONException
    {
        JSONObject body = new JSONObject()
            .put( "generation", generation )
            .put( "order", attempt.id )
            .put( "sku", attempt.offer.item.sku )
            .put( "amount", attempt.offer.amount );
        // The email is sent only when one is given.
        if( email != null )
            body.put( "email", email );

        return parseOrder( request( "/checkout", connection, body ), attempt );
    }

    Order status( FlightSync.Connection connection, String generation, Attempt attempt ) throws IOException, JSONException
    {
        JSONObject body = new JSONObject()
            .put( "generation", generation )
            .put( "order", attempt.id );

        return parseOrder( request( "/status", connection, body ), attempt );
    }

    private static Order parseOrder( JSONObject json, Attempt attempt ) throws IOException, JSONException
    {
        String id = json.getString( "order" );
        String status = json.getString( "status" );
        String amount = json.getString( "amount" );
        // The reply must echo the attempt's sku in RUB, but the order id and amount are taken from
        // the server's reply, not from the attempt.
        if( !validId( id ) || !attempt.offer.item.sku.equals( json.getString( "sku" ) )
            || !validMoney( amount ) || !"RUB".equals( json.getString( "currency" ) ) )
            throw new IOException( "Invalid checkout response" );
        Uri url = json.isNull( "confirmationUrl" ) ? null : Uri.parse( json.getString( "confirmationUrl" ) );
        if( url != null )
        {
            // Only plain HTTPS links to the payment provider's domains are accepted
            String host = url.getHost();
            // A port of -1 means none was given in the URL, so only the default port or an
            // explicit 443 passes. The host must match a domain or be a subdomain of it.
            if( !"https".equals( url.getScheme() ) || url.getUserInfo() != null || host == null
                || url.getPort() != -1 && url.getPort() != 443
                || !validDomain( host, "yoomoney.ru" ) && !validDomain( host, "yookassa.ru" ) )
                throw new IOException( "Invalid confirmation URL" );
        }

        // The returned attempt carries the server's id and amount; it is not persisted here, so
        // call remember() to keep it.
        return new Order( new Attempt( id, new Offer( attempt.offer.item, amount ) ), status, url );
    }

    private JSONObject request( String path, FlightSync.Connection connection, JSONObject payload ) throws IOException, JSONException
    {
        // Only POSTs, which always carry a payload, need an eligible connection; the catalog GET
        // skips this check.
        if( payload != null && !eligible( connection ) )
            throw new Rejected( "shop_unavailable" );

        HttpsURLConnection http = (HttpsURLConnection)new URL( BuildChannel.SHOP_ENDPOINT + "/v1/shop" + path ).openConnection();
        try
        {
            // With redirects turned off, a 3xx reply is not 200, so it goes down the error-stream
            // path.
            http.setInstanceFollowRedirects( false );
            http.setConnectTimeout( 6_000 );
            http.setReadTimeout( 10_000 );
            http.setRequestProperty( "Accept", "application/json" );

            if( payload != null )
            {
                http.setRequestMethod( "POST" );
                http.setRequestProperty( "Content-Type", "application/json" );
                http.setRequestProperty( "Authorization", "Bearer " + connection.code() );
                http.setDoOutput( true );
                byte[] bytes = payload.toString().getBytes( StandardCharsets.UTF_8 );
                // Fixed-length mode sends the exact byte count of the UTF-8 body.
                http.setFixedLengthStreamingMode( bytes.length );
                try( OutputStream output = http.getOutputStream() )
                {
                    output.write( bytes );
                }
            }

            boolean ok = http.getResponseCode() == HttpsURLConnection.HTTP_OK;
            // getErrorStream() can return null, for example when there is no body; that case
            // becomes an IOException.
            try( InputStream input = ok ? http.getInputStream() : http.getErrorStream() )
            {
                if( input == null )
                    throw new IOException( "Shop unavailable" );

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[ 4096 ];
                int read;
                while( ( read = input.read( buffer ) ) != -1 )
                {
                    // Caps the body at 32768 bytes. For example, 30000 bytes already held plus a
                    // 4096-byte read gives 34096, which is over the cap, so it throws.
                    if( output.size() + read > 32_768 )
                        throw new IOException( "Shop response too large" );
                    output.write( buffer, 0, read );
                }

                // An error body that is not valid JSON throws JSONException here rather than
                // Rejected.
                JSONObject json = new JSONObject( output.toString( StandardCharsets.UTF_8.name() ) );
                if( !ok )
                    throw new Rejected( json.optString( "error", "shop_unavailable" ) );
                return json;
            }
        }
        finally
        {
            http.disconnect();
        }
    }

    private static boolean validId( String id )
    {
        return id.matches( "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}" );
    }

    private static boolean validMoney( String amount )
    {
        // Requires one to six integer digits with no leading zero and exactly two decimals. So
        // "149.00" passes, while "0.50" and "1000000.00" fail; the largest accepted amount is
        // 999999.99.
        return amount.matches( "[1-9][0-9]{0,5}\\.[0-9]{2}" );
    }

    private static boolean validDomain( String host, String domain )
    {
        // The leading dot stops "evilyookassa.ru" from passing as a subdomain of "yookassa.ru",
        // while "pay.yookassa.ru" does pass.
        return host.equals( domain ) || host.endsWith( "." + domain );
    }

    enum Item
    {
        CREDITS600( "600 КРЕДИТОВ", null ),
        CREDITS2400( "2400 КРЕДИТОВ", null ),
        MERIDIAN( "МЕРИДИАН", "meridian" ),
        ECLIPSE( "ЗАТМЕНИЕ", "eclipse" );

        final String label;
        final String livery;
        final String sku;

        Item( String label, String livery )
        {
            this.label = label;
            this.livery = livery;
            // The sku is the enum name in lowercase, for example CREDITS600 becomes "credits600".
            // This is the only form that from() matches.
            sku = name().toLowerCase( Locale.ROOT );
        }

        static Item from( String sku )
        {
            for( Item item : values() )
                if( item.sku.equals( sku ) )
                    return item;
            return null;
        }
    }

    record Offer( Item item, String amount )
    {
        String price()
        {
            // Drops a ".00" suffix, so "149.00" shows as "149 ₽" while "149.50" stays "149.50 ₽".
            return ( amount.endsWith( ".00" ) ? amount.substring( 0, amount.length() - 3 ) : amount ) + " ₽";
        }
    }

    record Attempt( String id, Offer offer )
    {
    }

    record Order( Attempt attempt, String status, Uri url )
    {
    }

    record Catalog( List<Offer> offers, boolean receiptEmail )
    {
    }

    static final class Rejected extends IOException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Holds the server's "error" value, or "shop_unavailable" when the server gave none or the
         * connection was not eligible.
         */
        final String code;

        Rejected( String code )
        {
            super( code );
            this.code = code;
        }
    }
}

/*
 * Serves asset files and directory listings from the app's AssetManager, answering listings from a
 * cache shared by every instance. The first list call tries to load that cache from a serialized
 * map stored in the asset "wrstasset.manifest". If the manifest cannot be read, an empty
 * synchronized map is used instead and filled one path at a time from AssetManager.list.
 * isDirectory builds on list, and open bypasses the cache.
 */
package com.cysavio.winrest;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssetManagerHelper
{
    private final AssetManager assetManager;

    /**
     * True only after the manifest map was read; list then treats any path missing from it as
     * empty instead of asking AssetManager.
     */
    private static boolean listCacheFromFile;
    //Cache de list( String path ) contiene el listado de directorios para acceso sencillo de los paths
    private static Map< String, String[] > listCache;
    /**
     * The cache is static, so one lock guards its one-time setup across all instances.
     */
    private static Object listCacheLock = new Object();

    public AssetManagerHelper(AssetManager assetManager )
    {
        this.assetManager = assetManager;
    }

    public InputStream open( String fileName ) throws IOException
    {
        return assetManager.open( fileName );
    }

    //Carga el listado de directorios desde el manifiesto de assets; si no existe se rellena bajo demanda
    private void lazyInitCaches()
    {
        synchronized ( listCacheLock )
        {
            // After the first attempt listCache is never null, so the manifest is read at most
            // once per process.
            if ( listCache != null ) return;

            ObjectInputStream ois = null;
            try
            {
                ois = new ObjectInputStream( assetManager.open( "wrstasset.manifest" ) );

                // If the class is not found, listCache stays null and the fallback below applies;
                // a missing manifest throws IOException and is ignored silently.
                listCache = ( Map< String, String[] > ) ois.readObject();
                listCacheFromFile = true;

            } catch ( ClassNotFoundException e )
            {
                e.printStackTrace();
            } catch ( IOException e )
            {
            } finally
            {
                if ( ois != null )
                {
                    try
                    {
                        ois.close();
                    } catch ( IOException e )
                    {
                    }
                }
            }

            if ( listCache == null )
            {
                Log.w( "winrest", "Asset manifest not found. Recursive copies and directory listing will be slow." );
                listCache = Collections.synchronizedMap( new HashMap< String, String[] >() );
            }
        }
    }

    public String[] list( String path ) throws IOException
    {
        // One leading and one trailing slash are removed, so "/fonts/" becomes the key "fonts".
        if ( path.startsWith( "/" ) )
        {
            path = path.substring( 1 );
        }

        if ( path.endsWith( "/" ) )
        {
            path = path.substring( 0, path.length() - 1 );
        }

        lazyInitCaches();

        String[] entry = listCache.get( path );
        if ( entry == null )
        {
            if ( listCacheFromFile )
            {
                entry = new String[0];
            } else
            {
                entry = assetManager.list( path );
                // Empty results are cached too, so repeated calls on plain files query
                // AssetManager only once.
                listCache.put( path, entry );
            }
        }
        return entry;
    }

    public boolean isDirectory( String path )
    {
        try
        {
            // An empty directory also gives false, the same as a file or a missing path.
            return list( path ).length != 0;
        } catch ( IOException e )
        {
            return false;
        }
    }
}

/*
 * Checks the layered Config store. setConfiguration merges values into a layer,
 * replaceConfiguration swaps a layer for new contents, and a read takes the key from the highest
 * layer that holds it. The cases also cover client configuration validation, the reset rule when
 * the account or dataset changes, expiry of the server layer with its max age, and the anonymous
 * id kept on disk. Some cases build a fresh Config; others use the one held by DependencyManager,
 * which HostTest has reset.
 */
package com.melvalor.android.internal;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import static com.melvalor.android.internal.Config.ConfigurationLayer.CLIENT;
import static com.melvalor.android.internal.Config.ConfigurationLayer.SDKSTATE;
import static com.melvalor.android.internal.Config.ConfigurationLayer.SERVER;
import static com.melvalor.android.internal.Config.ConfigurationLayer.USERSTATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigTest extends HostTest {
    @Test
    public void higherLayersWinAndLayersMergeOrReplace() throws Exception {
        Config config = new Config();
        config.replaceConfiguration(new JSONObject("{\"trackLaunch\": false, \"maxScreens\": 3}"), CLIENT);
        config.setConfiguration(new JSONObject("{\"maxScreens\": 4, \"logLevel\": 1000}"), SERVER);
        config.setConfiguration(new JSONObject("{\"maxScreens\": 5}"), USERSTATE);

        // USERSTATE's 5 wins over SERVER's 4 and CLIENT's 3. trackForeground reads true although
        // no layer here sets it.
        assertEquals(5, (int) config.intForKey("maxScreens"));
        assertFalse(config.boolForKey("trackLaunch"));
        assertTrue(config.boolForKey("trackForeground"));
        // Replacing USERSTATE with an empty object lets SERVER's 4 show. Merging logLevel into
        // SERVER keeps maxScreens, but replacing SERVER with only logLevel drops it, so CLIENT's 3
        // shows.
        config.replaceConfiguration(new JSONObject(), USERSTATE);
        assertEquals(4, (int) config.intForKey("maxScreens"));
        config.setConfiguration(new JSONObject("{\"logLevel\": 2000}"), SERVER);
        assertEquals(4, (int) config.intForKey("maxScreens"));
        config.replaceConfiguration(new JSONObject("{\"logLevel\": 2000}"), SERVER);
        assertEquals(3, (int) config.intForKey("maxScreens"));
        // Neither the CLIENT merge nor the SDKSTATE replacement makes account readable through
        // stringForKey, which gives null.
        config.setConfiguration(new JSONObject("{\"account\": \"other\"}"), CLIENT);
        config.replaceConfiguration(new JSONObject("{\"account\": \"other\"}"), SDKSTATE);
        assertNull(config.stringForKey("account"));
    }

    @Test
    public void clientConfigurationIsValidated() throws Exception {
        Config config = DependencyManager.getConfig();

        // Account and dataset must both be present and non-empty. Protocol http with an integer
        // port passes. ftp, a port given as a string, an empty domain, and a non-boolean useCDN or
        // usePushNotifications each fail.
        assertTrue(config.clientConfigValid(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\", \"protocol\": \"http\", \"port\": 80}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"a\"}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"\", \"dataset\": \"d\"}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\", \"protocol\": \"ftp\"}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\", \"port\": \"443\"}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\", \"domain\": \"\"}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\", \"useCDN\": \"yes\"}")));
        assertFalse(config.clientConfigValid(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\", \"usePushNotifications\": 1}")));
    }

    @Test
    public void changingAccountOrDatasetRequiresReset() throws Exception {
        Config config = DependencyManager.getConfig();

        // Before any CLIENT layer exists, nothing requires a reset. Once one exists, a different
        // dataset or account requires it, while the same pair does not.
        assertFalse(config.clientConfigRequiresReset(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\"}")));
        config.replaceConfiguration(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\"}"), CLIENT);
        assertFalse(config.clientConfigRequiresReset(new JSONObject("{\"account\": \"a\", \"dataset\": \"d\"}")));
        assertTrue(config.clientConfigRequiresReset(new JSONObject("{\"account\": \"a\", \"dataset\": \"e\"}")));
        assertTrue(config.clientConfigRequiresReset(new JSONObject("{\"account\": \"b\", \"dataset\": \"d\"}")));
    }

    @Test
    public void serverConfigExpiresAfterItsMaxAge() throws Exception {
        Config config = new Config();
        assertTrue(config.isExpired());

        // With configMaxAge 1, the server layer is fresh at once and expired after one second of
        // real time. __lastModified is read back through lastModified.
        config.setConfiguration(new JSONObject("{\"configMaxAge\": 1}").put("__lastModified", 5000L), SERVER);
        assertFalse(config.isExpired());
        assertEquals(5000L, (long) config.lastModified());
        sleep(1000);
        assertTrue(config.isExpired());
        // With configMaxAge 0 the layer does not expire, until setExpired forces expiry and clears
        // the last-modified value.
        config.setConfiguration(new JSONObject("{\"configMaxAge\": 0}"), SERVER);
        assertFalse(config.isExpired());
        config.setExpired();
        assertTrue(config.isExpired());
        assertNull(config.lastModified());
    }

    @Test
    public void anonymousIdSurvivesARestartAndAReset() {
        String id = DependencyManager.getConfig().uniqueIdentifier();

        // A new Config reads the same id, and so does one after reset. Only deleting the config
        // file under the no-backup files directory produces a new id.
        assertEquals(id, new Config().uniqueIdentifier());
        DependencyManager.getConfig().reset();
        assertEquals(id, new Config().uniqueIdentifier());
        assertTrue(new File(app.getNoBackupFilesDir(), "melvalor/Melvalor-config").delete());
        assertNotEquals(id, new Config().uniqueIdentifier());
    }
}

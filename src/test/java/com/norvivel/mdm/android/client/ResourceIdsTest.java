package com.norvivel.mdm.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The resource table that aapt builds keeps every id that the committed R.java gives to a resource res/ defines. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void compiledIdsAreTheCommittedOnes() throws Exception {
        String committed = new String(Files.readAllBytes(
                Paths.get("src/main/java/com/norvivel/mdm/android/client/R.java")), StandardCharsets.UTF_8);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Matcher type = Pattern.compile("static final class (\\w+) \\{(.*?)private \\1\\(\\)", Pattern.DOTALL).matcher(committed);
        int checked = 0;
        while (type.find()) {
            Class<?> compiled = Class.forName(R.class.getName() + "$" + type.group(1));
            Matcher field = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(type.group(2));
            while (field.find()) {
                int id = Integer.decode(field.group(2));
                try {
                    assertEquals(field.group(1), id, compiled.getField(field.group(1)).getInt(null));
                } catch (NoSuchFieldException unusedResource) {
                    continue;
                }
                assertEquals(R.class.getPackage().getName() + ":" + type.group(1) + "/" + field.group(1),
                        res.getResourceName(id));
                checked++;
            }
        }
        assertTrue(checked > 0);
    }
}

/*
 * Reflects over every nested class of R and, for each int field, asks the packaged Resources for
 * the id with the same name and type. Names the package does not hold are skipped. Every mismatch
 * is collected, so one failure lists them all.
 */
package com.talranor.gifoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Each resource the package holds must have the id that R.java gives it. */
public class ResourceIdsTest extends AppTestBase {
    @Test
    public void packagedIdsMatchRJava() throws Exception {
        Resources res = TestSupport.context().getResources();
        List<String> wrong = new ArrayList<String>();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                // Array fields, such as styleable groups, are skipped; only single ids are
                // compared.
                if (f.getType() != int.class)
                    continue;
                int packaged = res.getIdentifier(f.getName(), type.getSimpleName(), "com.talranor.gifoji");
                if (packaged == 0)
                    continue; // named in R.java, not used by the app's code
                checked++;
                if (packaged != f.getInt(null))
                    wrong.add(type.getSimpleName() + "." + f.getName());
            }
        }
        assertEquals("resources whose packaged id differs from R.java", new ArrayList<String>(), wrong);
        // Guards against lookups that return 0 for nearly every name, which would leave almost
        // nothing compared.
        assertTrue(checked > 200);
        assertEquals(2131034112, R.raw.gifoji);
    }
}

/*
 * Checks that each of the four plan and confirm entities is refused, for user 201 on a freshly
 * reset store, both as a form and as a list. The refusal is a single message naming the entity,
 * and the form or list never opens. The expected text is built per entity here, so any change to
 * its wording or licence code must be matched in this test.
 */
package kd.conc.conp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.ListHost;
import kd.conc.conp.TestData;

/** The licence service refuses every check: the gated forms and lists do not open for a new user. */
class LicenceGateTest {
    /**
     * Each entity is tried as a form and then as a list, both expecting the same refusal.
     */
    private static final String[] GATED = {"mscon_performplanin", "mscon_performplanout",
        "mscon_performcfmplanin", "mscon_performcfmplanout"};

    @Test
    void gatedFormsAndListsRefuseToOpen() {
        TestData.reset(201L);
        for (String entity : GATED) {
            String refusal = "未获得许可（4B5/OKHJM1ZX），无法使用“" + entity + "”。";
            FormView form = FormHost.open(entity, null);
            assertFalse(form.isOpened(), entity);
            assertEquals(Collections.singletonList(refusal), form.getMessages());

            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId(entity);
            ListView list = ListHost.open(parameter, null);
            assertFalse(list.isOpened(), entity);
            assertEquals(Collections.singletonList(refusal), list.getMessages());
        }
    }
}

/*
 * Checks the project picker on the budget entry grid. Clicking entryproname opens a modal
 * shared-dimension tree form whose parameters carry the approval as JSON, a filter on the current
 * row's undertaking org, and a relation on its org. Closing the form with an empty selection
 * writes nothing. Closing it with a pick writes the number, name and id into the current row only.
 */
package kd.pmgt.pmsc.formplugin;

import static kd.pmgt.pmsc.example.ProjectExecstatusExample.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

class ProjectExecstatusBudgetF7PluginTest extends ProjectExecstatusTestSupport {

    @Test
    void projectPickerFiltersByRowOrgsAndWritesPickedProjectIntoCurrentRow() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        approval(project, StatusEnum.CHECKED, "billno", "LX-001");
        FormView view = openWith(project);
        BillModel model = view.getModel();
        model.batchCreateNewEntryRow("budgetentry", 2);
        model.setValue("undertakeorg", record("bos_org", "number", "ORG-U"), 1);
        model.setValue("org", record("bos_org", "number", "ORG-P"), 1);
        // Both orgs are set only on row 1, and row 1 is made current, so the picker parameters
        // must come from that row.
        model.setEntryCurrentRowIndex("budgetentry", 1);

        view.click("entryproname");

        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("eb_sharedimensiontreef7", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The dynamicObject parameter is JSON whose values object holds the approval's fields,
        // here billno LX-001.
        assertEquals("LX-001", JsonParser.parseString((String) shown.getCustomParam("dynamicObject"))
                .getAsJsonObject().getAsJsonObject("values").get("billno").getAsString());
        // The filter key names the entry and field, and type and dimtype take the DimShareType
        // index strings.
        Map<String, String> filter = Map.of("key", "budgetentry.undertakeorg", "value", "ORG-U",
                "type", DimShareType.BASEDATA.getIndex(), "dimtype", DimShareType.BUDGETDIM.getIndex());
        assertEquals(List.of(filter), new Gson().fromJson((String) shown.getCustomParam("budgetfilter"), List.class));
        assertEquals("ORG-P", new Gson().fromJson((String) shown.getCustomParam("relation"), List.class)
                .stream().map(map -> ((Map<?, ?>) map).get("value")).findFirst().orElse(null));

        // An empty selection leaves the row's project fields null.
        view.closeForm(shown, new ListSelectedRowCollection());
        assertNull(model.getValue("entryproname", 1));

        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(7L, "XM-7", "项目七"));
        view.closeForm(shown, picked);
        assertEquals("XM-7", model.getValue("entrypronumber", 1));
        assertEquals("项目七", model.getValue("entryproname", 1));
        assertEquals(7L, model.getValue("entryproid", 1));
        // Row 0 stays untouched, which shows the pick goes only to the current row.
        assertNull(model.getValue("entryproname", 0));
    }
}

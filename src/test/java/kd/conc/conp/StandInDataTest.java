package kd.conc.conp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.conc.conbs.common.pojo.Pair;
import kd.conc.conp.business.helper.PerformConfirmHelper;

class StandInDataTest {
    private DynamicObject plan;

    @BeforeEach
    void setUp() {
        TestData.reset(201L);
        plan = BusinessDataServiceHelper.newDynamicObject("mscon_performplanin");
        plan.set("billno", "P-1");
        plan.set("conttype", 601L);
        for (int amount : new int[]{1000, 500}) {
            plan.getDynamicObjectCollection("objectentry").addNew().set("amountandtax", amount);
        }
        for (int rate : new int[]{30, 70}) {
            plan.getDynamicObjectCollection("performentry").addNew().set("performrate", rate);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void sourceRelatedEntryPairHoldsTheSelectedRowsInTheirOrder() {
        List<Long> objectIds = ids(plan.getDynamicObjectCollection("objectentry"));
        List<Long> planIds = ids(plan.getDynamicObjectCollection("performentry"));
        Pair<List<DynamicObject>, List<DynamicObject>> pair = PerformConfirmHelper.getSourceRelatedEntryPair(
                "mscon_performplanin", new HashSet<>(Arrays.asList(objectIds.get(1))), new HashSet<>(planIds));
        assertEquals(Arrays.asList(objectIds.get(1)),
                pair.getKey().stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        assertEquals(planIds, pair.getValue().stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void queryOfAnEntryFieldGivesOneRowPerEntryRowAndReadsThroughBasedata() {
        DynamicObjectCollection rows = QueryServiceHelper.query("mscon_performplanin",
                "id,billno,performentry.performrate,conttype.performtype.enableconfirm",
                new QFilter[]{new QFilter("performentry.performrate", ">", 10)});
        assertEquals(2, rows.size());
        assertEquals(30, rows.get(0).getInt("performentry.performrate"));
        assertEquals(true, rows.get(1).getBoolean("conttype.performtype.enableconfirm"));
        // a whole filter must hold on one row: no single row has a rate above 50 and below 40
        assertEquals(0, QueryServiceHelper.query("mscon_performplanin", "id", new QFilter[]{
                new QFilter("performentry.performrate", ">", 50).and("performentry.performrate", "<", 40)}).size());
    }
}

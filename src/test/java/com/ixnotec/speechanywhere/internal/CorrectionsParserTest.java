package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CorrectionsParserTest {

    @Test
    public void parsesItemsAndSkipsUnknownElements() {
        List<CorrectionsParser.Correction> list = new CorrectionsParser().parse(
                "<corrections node='n' selectionstart='0' selectionlength='4'>"
                        + "<other><deep/></other>"
                        + "<item type='alt' enabled='false'><id>1</id><text>four</text>"
                        + "<writtenform>4</writtenform><writtenform>IV</writtenform></item>"
                        + "<item type='alt'><id/><text>for</text></item></corrections>");
        assertEquals(2, list.size());
        assertEquals("1", list.get(0).id);
        assertFalse(list.get(0).enabled);
        assertEquals(List.of("4", "IV"), list.get(0).writtenForms);
        assertTrue(list.get(1).enabled);
        assertEquals("", list.get(1).id);
        assertEquals("for", list.get(1).text);
    }

    @Test
    public void malformedDocumentGivesNull() {
        assertNull(new CorrectionsParser().parse("<corrections node='n'><item/></corrections>"));
        assertNull(new CorrectionsParser().parse("<other selectionstart='0' selectionlength='0'/>"));
    }
}

/*
 * Checks the text CltOutputParameterWriter prints for a workflow description that JAXB reads from
 * an XML fragment. Each test passes only the inner elements to write, which adds the root element,
 * unmarshals the whole, and returns what the writer printed.
 */
package com.valnorex.sky.clt.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/** The layout CltOutputParameterWriter gives a workflow's inputs and parameters. */
class CltOutputParameterWriterTest {

    /**
     * Wrapping the fragment here lets each test omit the workflow-description root. The writer
     * prints into a StringWriter, so the whole output comes back as one string.
     */
    private static String write(final String description) throws Exception {
        final WorkflowDescription workflow = (WorkflowDescription) JAXBContext.newInstance(WorkflowDescription.class)
                .createUnmarshaller().unmarshal(new StringReader("<workflow-description>" + description + "</workflow-description>"));
        final StringWriter out = new StringWriter();
        new CltOutputParameterWriter(new PrintWriter(out, true)).writeWorkflowParameters(workflow);
        return out.toString();
    }

    @Test
    void aSingleInputAlsoTakesDashIAndParametersAreSorted() throws Exception {
        // The parameters are declared as threads, mode, depth but print as depth, mode, threads,
        // so they are sorted by name. A minValue alone prints as "1 <= x" and a maxValue alone as
        // "x <= 9.5". Enum options keep their declared order, and the default follows in brackets.
        // Every block ends with a blank line.
        assertEquals("-i, --input, --reads <File>\n\n"
                + "--depth Depth\nType: <Double> x <= 9.5\n\n"
                + "--mode Mode\nType: <[fast, exact]> (default: fast)\n\n"
                + "--threads Threads\nType: <Integer> 1 <= x\n\n",
                write("<inputs><input name=\"reads\" type=\"FileValueType\"/></inputs><parameters>"
                        + "<parameter name=\"threads\" type=\"IntegerValueType\" description=\"Threads\" minValue=\"1\"/>"
                        + "<parameter name=\"mode\" type=\"EnumValueType\" description=\"Mode\"><options><option>fast</option>"
                        + "<option>exact</option></options><defaults><default>fast</default></defaults></parameter>"
                        + "<parameter name=\"depth\" type=\"DoubleValueType\" description=\"Depth\" maxValue=\"9.5\"/></parameters>"));
    }

    @Test
    void severalInputsAreSortedWithoutDashI() throws Exception {
        // With two inputs neither one gets the -i alias, and a prints before b although b is
        // declared first.
        assertEquals("--a <File>\n\n--b <Folder>\n\n",
                write("<inputs><input name=\"b\" type=\"FolderValueType\"/><input name=\"a\" type=\"FileValueType\"/></inputs>"));
    }
}

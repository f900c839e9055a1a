/*
 * Prints command-line help text for a workflow description to a PrintWriter. Inputs come first,
 * then parameters, each group in name order. Every entry is followed by an empty line. The two
 * comparators drive the sorting. getDetailedValueInfo builds the type, default and range line for
 * each parameter, and shortenTypeName trims type names for both groups.
 */
package com.valnorex.sky.clt.context;

import com.valnorex.sky.workflow.model.WorkflowDescription;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CltOutputParameterWriter {

   private final PrintWriter writer;


   public CltOutputParameterWriter(PrintWriter writer){
      this.writer = writer;
   }

   public void writeWorkflowParameters(WorkflowDescription wfDescription) {

      if (wfDescription.getInputs() != null) {
         List<WorkflowDescription.Inputs.Input> sortedInputs = wfDescription.getInputs().getInput();
         // Sorting acts on the list returned by getInput(), so its order is whatever this sort
         // leaves.
         sortedInputs.sort(new AlphabeticalInputComparator());
         for (WorkflowDescription.Inputs.Input input : sortedInputs) {
            List<String> splitInputInfo = new ArrayList<>();

            List<String> splitOptionInfo = new ArrayList<>();
            // The -i/--input aliases are offered only when there is exactly one input. A lone
            // input "genome" of type "FileValueType" prints as "-i, --input, --genome <File>".
            if (sortedInputs.size() == 1) {
               splitOptionInfo.add("-i");
               splitOptionInfo.add("--input");
            }
            splitOptionInfo.add("--" + input.getName());
            String optionInfo = String.join(", ", splitOptionInfo);
            splitInputInfo.add(optionInfo);

            String typeInfo = "<" + shortenTypeName(input.getType()) + ">";
            splitInputInfo.add(typeInfo);

            String inputInfo = String.join(" ", splitInputInfo);
            // println adds a line break after the extra "\n", which leaves one empty line after
            // each entry.
            writer.println(inputInfo + "\n");

         }
      }
      if (wfDescription.getParameters() != null) {
         List<WorkflowDescription.Parameters.Parameter> sortedParameters = wfDescription.getParameters().getParameter();
         sortedParameters.sort(new AlphabeticalParameterComparator());
         for (WorkflowDescription.Parameters.Parameter parameter : sortedParameters) {
            String description = parameter.getDescription();
            // A parameter with no description prints the text "null" after its name.
            writer.println("--" + parameter.getName() + " " + description);
            writer.println(getDetailedValueInfo(parameter) + "\n");
         }
      }
   }

   private static class AlphabeticalParameterComparator implements Comparator<WorkflowDescription.Parameters.Parameter> {

      @Override
      public int compare(WorkflowDescription.Parameters.Parameter o1, WorkflowDescription.Parameters.Parameter o2) {
         // String.compareTo orders by character code, so upper-case names sort before lower-case
         // ones ("Zeta" before "alpha").
         return o1.getName().compareTo(o2.getName());
      }
   }

   private static class AlphabeticalInputComparator implements Comparator<WorkflowDescription.Inputs.Input> {

      @Override
      public int compare(WorkflowDescription.Inputs.Input o1, WorkflowDescription.Inputs.Input o2) {
         return o1.getName().compareTo(o2.getName());
      }
   }

   /**
    * Returns only the parts that are present, joined by spaces. Type "IntegerValueType", default
    * ["5"], min 1 and max 10 give "Type: <Integer> (default: 5) 1 <= x <= 10". With no type,
    * defaults or bounds it returns an empty string.
    */
   private String getDetailedValueInfo(WorkflowDescription.Parameters.Parameter parameter) {
      List<String> splitInfoString = new ArrayList<>();
      if (parameter.getType() != null) { // safety net against a missing type
         String typeString = shortenTypeName(parameter.getType());
         // For an enum, the option list replaces the type name. Options a and b give "Type: <[a,
         // b]>".
         if (typeString.equals("Enum") && parameter.getOptions() != null) {
            List<String> splitOptions = parameter.getOptions().getOption();
            typeString = "[" + String.join(", ", splitOptions) + "]";
         }
         String type = "Type: <" + typeString + ">";
         splitInfoString.add(type);
      }
      if (parameter.getDefaults() != null) {
         String defaultValue = "(default: " + String.join(", ", parameter.getDefaults().getDefault()) + ")";
         splitInfoString.add(defaultValue);
      }
      boolean hasMin = parameter.getMinValue() != null;
      boolean hasMax = parameter.getMaxValue() != null;
      // If only one bound exists, one side is left open, as in "x <= 10".
      if (hasMin || hasMax) {
         List<String> splitRangeString = new ArrayList<>();
         if (hasMin) {
            String minimum = parameter.getMinValue() + " <=";
            splitRangeString.add(minimum);
         }
         splitRangeString.add("x");
         if (hasMax) {
            String maximum = "<= " + parameter.getMaxValue();
            splitRangeString.add(maximum);
         }
         String rangeString = String.join(" ", splitRangeString);
         splitInfoString.add(rangeString);
      }
      return String.join(" ", splitInfoString);
   }

   private String shortenTypeName(String longTypeName) {
      // Every occurrence of "ValueType" is removed, not just a suffix.
      return longTypeName.replace("ValueType", "");
   }

}

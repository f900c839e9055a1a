package com.valnorex.sky.workflow.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The inputs and parameters of a workflow, as kept in the entry {@code workflow-description.xml}
 * of a .cpw file:
 *
 * <pre>
 * &lt;workflow-description&gt;
 *   &lt;inputs&gt;
 *     &lt;input name="reads" type="FileValueType"/&gt;
 *   &lt;/inputs&gt;
 *   &lt;parameters&gt;
 *     &lt;parameter name="mode" type="EnumValueType" description="Mapping mode"&gt;
 *       &lt;options&gt;&lt;option&gt;fast&lt;/option&gt;&lt;option&gt;exact&lt;/option&gt;&lt;/options&gt;
 *       &lt;defaults&gt;&lt;default&gt;fast&lt;/default&gt;&lt;/defaults&gt;
 *     &lt;/parameter&gt;
 *     &lt;parameter name="threads" type="IntegerValueType" description="Threads" minValue="1" maxValue="64"/&gt;
 *   &lt;/parameters&gt;
 * &lt;/workflow-description&gt;
 * </pre>
 *
 * Every element and attribute is optional.
 */
@XmlRootElement(name = "workflow-description")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowDescription
{
  @XmlElement(name = "inputs")
  private Inputs inputs;

  @XmlElement(name = "parameters")
  private Parameters parameters;

  /**
   * @return the inputs of the workflow, null if it has none
   */
  public Inputs getInputs()
  {
    return inputs;
  }

  /**
   * @return the parameters of the workflow, null if it has none
   */
  public Parameters getParameters()
  {
    return parameters;
  }

  /**
   * The {@code <inputs>} element.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Inputs
  {
    @XmlElement(name = "input")
    private List<Input> input;

    /**
     * @return the inputs, a modifiable list
     */
    public List<Input> getInput()
    {
      if (input == null)
      {
        input = new ArrayList<>();
      }
      return input;
    }

    /**
     * An {@code <input name=".." type=".."/>} element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Input
    {
      @XmlAttribute(name = "name")
      private String name;

      @XmlAttribute(name = "type")
      private String type;

      /**
       * @return the name of the input
       */
      public String getName()
      {
        return name;
      }

      /**
       * @return the value type of the input, e.g. FileValueType
       */
      public String getType()
      {
        return type;
      }
    }
  }

  /**
   * The {@code <parameters>} element.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Parameters
  {
    @XmlElement(name = "parameter")
    private List<Parameter> parameter;

    /**
     * @return the parameters, a modifiable list
     */
    public List<Parameter> getParameter()
    {
      if (parameter == null)
      {
        parameter = new ArrayList<>();
      }
      return parameter;
    }

    /**
     * A {@code <parameter name=".." type=".." description=".." minValue=".." maxValue="..">} element
     * with optional {@code <options>} and {@code <defaults>}.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Parameter
    {
      @XmlElement(name = "options")
      private Options options;

      @XmlElement(name = "defaults")
      private Defaults defaults;

      @XmlAttribute(name = "name")
      private String name;

      @XmlAttribute(name = "type")
      private String type;

      @XmlAttribute(name = "description")
      private String description;

      @XmlAttribute(name = "minValue")
      private String minValue;

      @XmlAttribute(name = "maxValue")
      private String maxValue;

      /**
       * @return the options of an enum parameter, null if there are none
       */
      public Options getOptions()
      {
        return options;
      }

      /**
       * @return the default values, null if there are none
       */
      public Defaults getDefaults()
      {
        return defaults;
      }

      /**
       * @return the name of the parameter
       */
      public String getName()
      {
        return name;
      }

      /**
       * @return the value type of the parameter, e.g. IntegerValueType
       */
      public String getType()
      {
        return type;
      }

      /**
       * @return the description of the parameter
       */
      public String getDescription()
      {
        return description;
      }

      /**
       * @return the smallest allowed value, null if there is no lower bound
       */
      public String getMinValue()
      {
        return minValue;
      }

      /**
       * @return the largest allowed value, null if there is no upper bound
       */
      public String getMaxValue()
      {
        return maxValue;
      }

      /**
       * The {@code <options>} element of a parameter.
       */
      @XmlAccessorType(XmlAccessType.FIELD)
      public static class Options
      {
        @XmlElement(name = "option")
        private List<String> option;

        /**
         * @return the allowed values, a modifiable list
         */
        public List<String> getOption()
        {
          if (option == null)
          {
            option = new ArrayList<>();
          }
          return option;
        }
      }

      /**
       * The {@code <defaults>} element of a parameter.
       */
      @XmlAccessorType(XmlAccessType.FIELD)
      public static class Defaults
      {
        @XmlElement(name = "default")
        private List<String> _default;

        /**
         * @return the default values, a modifiable list
         */
        public List<String> getDefault()
        {
          if (_default == null)
          {
            _default = new ArrayList<>();
          }
          return _default;
        }
      }
    }
  }
}

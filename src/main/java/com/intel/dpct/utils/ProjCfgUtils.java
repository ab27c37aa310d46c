/*
 * Reads a CDT project's .cproject XML and turns the nvcc compiler tool settings of each Linux
 * toolchain configuration into ProjectConfig objects, with project-level and per-file BuildConfig
 * options. getConfigMapFromProjFile parses the file and selects configuration nodes,
 * createProjConfigFromNode walks their compiler tools and fileInfo entries, and
 * createOptionFromNode turns each option node into an AbstractOption. To do that, it maps the
 * option id to a switch through CU_OPTION_TO_SWITCH, may rename the switch through CU_SWITCH_MAP,
 * and picks the option class from valueType. getCommandLineFromBuildConfig and filterAdditionalOpt
 * turn the results back into command-line token lists. The static tables are filled once at class
 * load and read by several methods.
 */
package com.intel.dpct.utils;

import com.intel.dpct.AbstractOption;
import com.intel.dpct.Activator;
import com.intel.dpct.BuildConfig;
import com.intel.dpct.ProjectConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProjCfgUtils
{
    /**
     * Shared by every newXPathExpr call, which re-applies secure processing to it before each
     * compile.
     */
    private final static XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

    /**
     * Xerces feature name; set to true in getConfigMapFromProjFile so parsing rejects any document
     * containing a DOCTYPE declaration.
     */
    private static final String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
    /**
     * Joins several values into one string. createOptionFromNode appends it after every
     * listOptionValue, and tryResolveVariableInPath splits on it and rejoins with it.
     */
    public static final String VALUE_SEPARATOR = "::";
    /**
     * Switch renames applied in createOptionFromNode after the id lookup; of the switches
     * CU_OPTION_TO_SWITCH can yield, only "-w" (to "--no-warnings") and "-G" (to
     * "--cuda-noopt-device-debug") are keys here.
     */
    public static final Map<String, String> CU_SWITCH_MAP = new HashMap<>();
    /**
     * Matched by prefix in filterAdditionalOpt, not by equality, so "-D" also admits "-DFOO=1" and
     * "-O" admits "-O3".
     */
    public static final List<String> CU_OPTION_WHITE_LIST = new ArrayList<>();
    /**
     * Keys are substrings of CDT option ids, tested with contains in getCuSwitch, so an id such as
     * "nvcc.compiler.def.symbols.42" still maps to "-D".
     */
    public static final Map<String, String> CU_OPTION_TO_SWITCH = new HashMap<>();

    /**
     * Runs once when the class loads, so the three tables are filled before any static method can
     * read them.
     */
    static
    {
        CU_SWITCH_MAP.put("--fatbin", "-Xcuda-fatbinary");
        CU_SWITCH_MAP.put("-fatbin", "-Xcuda-fatbinary");
        CU_SWITCH_MAP.put("--machine", "-m");
        CU_SWITCH_MAP.put("-m", "-m");
        CU_SWITCH_MAP.put("--gpu-architecture", "--cuda-gpu-arch");
        CU_SWITCH_MAP.put("-arch", "--cuda-gpu-arch");
        CU_SWITCH_MAP.put("--disable-warnings", "--no-warnings");
        CU_SWITCH_MAP.put("-w", "--no-warnings");
        CU_SWITCH_MAP.put("-G", "--cuda-noopt-device-debug");

        CU_OPTION_WHITE_LIST.add("-include");
        CU_OPTION_WHITE_LIST.add("--define-macro");
        CU_OPTION_WHITE_LIST.add("-D");
        CU_OPTION_WHITE_LIST.add("--undefine-macro");
        CU_OPTION_WHITE_LIST.add("-U");
        CU_OPTION_WHITE_LIST.add("--include-path");
        CU_OPTION_WHITE_LIST.add("-I");
        CU_OPTION_WHITE_LIST.add("--system-include");
        CU_OPTION_WHITE_LIST.add("--optimize");
        CU_OPTION_WHITE_LIST.add("-O");
        CU_OPTION_WHITE_LIST.add("--ftemplate-backtrace-limit");
        CU_OPTION_WHITE_LIST.add("-ftemplate-backtrace-limit");
        CU_OPTION_WHITE_LIST.add("--ftemplate-depth");
        CU_OPTION_WHITE_LIST.add("-ftemplate-depth");
        CU_OPTION_WHITE_LIST.add("--std");
        CU_OPTION_WHITE_LIST.add("-std");
        CU_OPTION_WHITE_LIST.add("--fatbin");
        CU_OPTION_WHITE_LIST.add("-fatbin");
        CU_OPTION_WHITE_LIST.add("--machine");
        CU_OPTION_WHITE_LIST.add("-m");
        CU_OPTION_WHITE_LIST.add("--gpu-architecture");
        CU_OPTION_WHITE_LIST.add("-arch");
        CU_OPTION_WHITE_LIST.add("--disable-warnings");
        CU_OPTION_WHITE_LIST.add("-w");
        CU_OPTION_WHITE_LIST.add("-G");
        CU_OPTION_WHITE_LIST.add("-v");

        CU_OPTION_TO_SWITCH.put("nvcc.compiler.disableWarnings", "-w");
        CU_OPTION_TO_SWITCH.put("toolchain.compiler.device-debug", "-G");
        CU_OPTION_TO_SWITCH.put("nvcc.compiler.def.symbols", "-D");
        CU_OPTION_TO_SWITCH.put("nvcc.compiler.undef.symbol", "-U");
        CU_OPTION_TO_SWITCH.put("nvcc.compiler.include.paths", "-I");
        CU_OPTION_TO_SWITCH.put("nvcc.compiler.include.files", "-include");
        CU_OPTION_TO_SWITCH.put("toolchain.compiler.optimization", "-O");
        CU_OPTION_TO_SWITCH.put("toolchain.compiler.dialect", "-std");
        CU_OPTION_TO_SWITCH.put("toolchain.compiler.verbose", "-v");

    }

    /**
     * Returns "" for a null project or empty name. Any exception in the lookup chain is logged,
     * and the project's file-system location is returned instead.
     */
    public static String getCDTBuilderPath(IProject cdtProj, String configName)
    {

        if(cdtProj == null || Utils.isNullOrEmpty(configName))
        {
            return "";
        }
        try
        {
            // The false argument asks for a read-only description, which is enough because nothing
            // is changed.
            ICProjectDescription projectDescription = CCorePlugin.getDefault().getProjectDescription(cdtProj, false);
            ICConfigurationDescription configDescription = projectDescription.getConfigurationByName(configName);

            IConfiguration config = ManagedBuildManager.getConfigurationForDescription(configDescription);
            IBuilder builder = config.getBuilder();
            // Surrounding quotes are stripped first; the path then goes through
            // tryResolveVariableInPath as a one-element "::" list.
            String rawBuilderPath = Utils.unQuoteString(builder.getBuildPath());
            return tryResolveVariableInPath(rawBuilderPath, configDescription);
        }
        catch (Exception e)
        {
            Activator.log(e);
            return cdtProj.getLocation().toOSString();
        }
    }

    /**
     * Keys the map by configuration name, so a later configuration with the same name replaces an
     * earlier one. A missing .cproject gives an empty map; parse or XPath errors are printed and
     * the map filled so far is returned.
     */
    public static Map<String, ProjectConfig> getConfigMapFromProjFile(IProject cuProj)
    {
        Map<String, ProjectConfig> projConfigMap = new HashMap<>();
        File cprojFile = cuProj.getFile(".cproject")
                .getLocation()
                .toFile();
        if(!cprojFile.isFile())
        {
            return projConfigMap;
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();

        try
        {
            // Together with the next two settings this stops DOCTYPE declarations and entity
            // expansion while .cproject is parsed.
            docBuilderFactory.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, true);
            docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,
                    true);
            docBuilderFactory.setExpandEntityReferences(false);

            Document doc = docBuilderFactory
                    .newDocumentBuilder()
                    .parse(cprojFile);


            // Matches configuration elements at any depth whose id merely contains the text, not
            // only those equal to it.
            XPathExpression cfgExpr = newXPathExpr("//configuration[contains(@id, 'toolchain.linux.configuration')]");
            NodeList cfgNodeList = (NodeList) cfgExpr.evaluate(doc, XPathConstants.NODESET);
            if(cfgNodeList != null && cfgNodeList.getLength() != 0)
            {
                for(int i = 0; i != cfgNodeList.getLength(); i++)
                {
                    Node cfgNode = cfgNodeList.item(i);
                    // Returns null for a nameless configuration, and such a configuration is
                    // skipped.
                    ProjectConfig projConfig = createProjConfigFromNode(cfgNode, cuProj);
                    if(projConfig != null)
                    {
                        projConfigMap.put(projConfig.getName(), projConfig);
                    }
                }
            }

        }
        catch (ParserConfigurationException | SAXException | IOException | XPathExpressionException | XPathFactoryConfigurationException e)
        {
            e.printStackTrace();
        }

        return projConfigMap;
    }

    /**
     * Returns null for a null node or an empty name attribute. Project-level data comes from the
     * first nvcc.compiler tool under folderInfo/toolChain, and per-file data from every such tool
     * under each fileInfo child. XPath errors are printed and the partly filled config is still
     * returned.
     */
    public static ProjectConfig createProjConfigFromNode(Node cfgNode, IProject cuProj)
    {
        if(cfgNode == null)
        {
            return null;
        }

        String cfgName = getAttributeValue(cfgNode, "name");
        if(Utils.isNullOrEmpty(cfgName))
        {
            return null;
        }
        ProjectConfig projConfig = new ProjectConfig(cfgName, cuProj);
        try
        {
            // A relative path evaluated from the configuration node, so only tools under its
            // direct folderInfo children are found.
            XPathExpression compileToolExpr = newXPathExpr("folderInfo/toolChain/tool[starts-with(@id, 'nvcc.compiler')]");
            NodeList compileToolNodeList = (NodeList) compileToolExpr.evaluate(cfgNode, XPathConstants.NODESET);
            if(compileToolNodeList == null || compileToolNodeList.getLength() == 0)
            {
                // This early return skips resolveVariablesInIncludePath, which otherwise runs at
                // the end.
                return projConfig;
            }

            BuildConfig projBuildCfg = projConfig.getProjBuildConfig();
            // Only the first matching tool is used; any further ones at project level are ignored.
            Node compilerToolNode = compileToolNodeList.item(0);

            Node commandAttribute = compilerToolNode.getAttributes().getNamedItem("command");
            String additionalOpts = "";
            if(commandAttribute != null)
            {
                // Only the first "${nvcc}" is removed and the rest is kept verbatim, e.g. "${nvcc}
                // -Xcompiler -fPIC" becomes " -Xcompiler -fPIC" with its leading space.
                additionalOpts = commandAttribute.getTextContent().replaceFirst("\\$\\{nvcc\\}", "");
            }
            // Called even without a command attribute, passing "".
            projBuildCfg.setAdditionalOpts(additionalOpts);

            XPathExpression projOptionExpr = newXPathExpr("option");
            NodeList projOptionNodeList = (NodeList) projOptionExpr.evaluate(compilerToolNode, XPathConstants.NODESET);
            for(int optionIdx = 0; optionIdx != projOptionNodeList.getLength(); optionIdx++)
            {
                AbstractOption option = createOptionFromNode(projOptionNodeList.item(optionIdx), projBuildCfg);
                if(option != null)
                {
                    projBuildCfg.addBuildOption(option);
                }
            }

            XPathExpression fileInfoExpr = newXPathExpr("fileInfo");
            NodeList fileInfoNodeList = (NodeList) fileInfoExpr.evaluate(cfgNode, XPathConstants.NODESET);
            for(int fileIdx = 0; fileIdx != fileInfoNodeList.getLength(); fileIdx++)
            {
                Node fileInfoNode = fileInfoNodeList.item(fileIdx);
                String fileRelativePath = getAttributeValue(fileInfoNode, "resourcePath");
                // Looked up before checking for a compiler tool, so a fileInfo without one still
                // requests its file config.
                BuildConfig fileBuildConfig = projConfig.getFileBuildConfig(fileRelativePath);

                XPathExpression fileToolExpr = newXPathExpr("tool[starts-with(@id, 'nvcc.compiler')]");
                NodeList fileToolNodeList = (NodeList) fileToolExpr.evaluate(fileInfoNode, XPathConstants.NODESET);
                if(fileToolNodeList == null || fileToolNodeList.getLength() == 0)
                {
                    continue;
                }

                // Every matching tool is processed, so with several tools setAdditionalOpts is
                // called once per tool, in document order.
                for(int toolIdx = 0; toolIdx != fileToolNodeList.getLength(); toolIdx++)
                {
                    Node fileToolNode = fileToolNodeList.item(toolIdx);
                    Node fileCmdAttribute = fileToolNode.getAttributes().getNamedItem("command");
                    String fileCmdAdditionalOpts = "";
                    if(fileCmdAttribute != null)
                    {
                        fileCmdAdditionalOpts = fileCmdAttribute.getTextContent().replaceFirst("\\$\\{nvcc\\}", "");
                    }
                    fileBuildConfig.setAdditionalOpts(fileCmdAdditionalOpts);

                    XPathExpression fileOptionExpr = newXPathExpr("option");
                    NodeList fileOptionNodeList = (NodeList) fileOptionExpr.evaluate(fileToolNode, XPathConstants.NODESET);
                    for(int optionIdx = 0; optionIdx != fileOptionNodeList.getLength(); optionIdx++)
                    {
                        Node optionNode = fileOptionNodeList.item(optionIdx);
                        AbstractOption option = createOptionFromNode(optionNode, fileBuildConfig);
                        if(option != null)
                        {
                            fileBuildConfig.addBuildOption(option);
                        }
                    }
                }
            }

        }
        catch (XPathExpressionException | XPathFactoryConfigurationException e)
        {
            e.printStackTrace();
        }
        // Runs after the try block, so it also runs when an XPath error cut parsing short.
        projConfig.resolveVariablesInIncludePath();
        return projConfig;
    }

    /**
     * isInstance is false for null and true for subclasses too.
     */
    public static boolean isIncludePathListOption(AbstractOption option)
    {
        return IncludePathListOption.class.isInstance(option);
    }

    /**
     * Concatenates each option's toCommand tokens in the value order of the option map; a null
     * config gives an empty list. toPreview is passed through unchanged.
     */
    public static List<String> getCommandLineFromBuildConfig(BuildConfig buildConfig, boolean toPreview)
    {
        List<String> cmdList = new ArrayList<>();

        if (buildConfig != null)
        {
            Collection<AbstractOption> buildOptions = buildConfig.getBuildOptionMap()
                    .values();

            for (AbstractOption option : buildOptions)
            {
                cmdList.addAll(option.toCommand(toPreview));
            }
            return cmdList;
        }

        return cmdList;
    }



    /**
     * Splits the string with Utils.splitCommandLine and keeps whitelisted tokens. When the next
     * token does not start with "-", it is kept as the value and skipped. Example: "-I inc
     * -Xcompiler -fPIC -DX" gives ["-I", "inc", "-DX"], because "-Xcompiler" and "-fPIC" match no
     * prefix. A value-less flag also pairs with a following non-dash token, so "-G main.cu" keeps
     * both.
     */
    public static List<String> filterAdditionalOpt(String additionalOpt)
    {
        List<String> cmdList = new ArrayList<>();

        if(Utils.isNullOrEmpty(additionalOpt))
        {
            return cmdList;
        }

        List<String> cmdParts = Utils.splitCommandLine(additionalOpt);
        for(int i = 0; i != cmdParts.size(); i++)
        {
            String cmdPart = cmdParts.get(i);
            if(CU_OPTION_WHITE_LIST.stream().anyMatch(opt -> {return cmdPart.startsWith(opt);}))
            {
                cmdList.add(cmdPart);
                if(i+1 < cmdParts.size())
                {
                    String valuePart = cmdParts.get(i+1);
                    if(!valuePart.startsWith("-"))
                    {
                        cmdList.add(valuePart);
                        // Consumes the value token so the next iteration does not test it against
                        // the whitelist.
                        i++;
                    }
                }
            }
        }
        return cmdList;
    }

    /**
     * True only for a switch that is a key of CU_SWITCH_MAP.
     */
    public static boolean shouldMapSwitch(String sw)
    {
        return CU_SWITCH_MAP.containsKey(sw);
    }

    /**
     * Returns the switch of the first table key found as a substring of id, or "" when none is
     * found. HashMap iteration order is unspecified, so the chosen entry is not fixed if an id
     * contains two keys. id must not be null.
     */
    public static String getCuSwitch(String id)
    {
        for(Map.Entry<String, String> entry : CU_OPTION_TO_SWITCH.entrySet())
        {
            if(id.contains(entry.getKey()))
            {
                return entry.getValue();
            }
        }

        return "";
    }

    /**
     * Returns null for a null node, a missing id, an id with no switch, or an unhandled valueType.
     * The value is chosen in this order: the value attribute, then defaultValue, then the joined
     * listOptionValue values. After any CU_SWITCH_MAP rename, valueType selects the option class.
     */
    public static AbstractOption createOptionFromNode(Node optNode ,BuildConfig buildConfig)
    {
        if(optNode == null)
        {
            return null;
        }

        NamedNodeMap attributes = optNode.getAttributes();

        Node idNode = optNode.getAttributes()
                .getNamedItem("id");
        if(idNode == null)
        {
            return null;
        }

        String optSwitch = getCuSwitch(idNode.getTextContent());
        if(Utils.isNullOrEmpty(optSwitch))
        {
            return null;
        }

        Node defValue = attributes.getNamedItem("defaultValue");
        Node value = attributes.getNamedItem("value");

        Node valueType = attributes.getNamedItem("valueType");
        String valueTypeStr = (valueType != null)?valueType.getTextContent():"";

        // A separate factory, given the same secure-processing setting that newXPathExpr applies.
        XPathFactory factory = XPathFactory.newInstance();
        try
        {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            XPathExpression valueListExpr = factory.newXPath().compile("listOptionValue/@value");

            NodeList valueNodeList = (NodeList) valueListExpr.evaluate(optNode, XPathConstants.NODESET);
            StringBuilder sb = new StringBuilder();
            // Each value passes through Utils.unQuoteString and is followed by "::", so values
            // "inc" and "lib" give "inc::lib::" with a trailing separator.
            for(int i = 0; i != valueNodeList.getLength(); i++)
            {
                String valueStr = valueNodeList.item(i).getTextContent();
                valueStr = Utils.unQuoteString(valueStr);
                sb.append(valueStr)
                        .append(VALUE_SEPARATOR);
            }

            String optionValue = "";

            // An explicit value attribute takes precedence, so list values are used only when
            // neither value nor defaultValue is present.
            if(value != null)
            {
                optionValue = value.getTextContent();
            }
            else if(defValue != null)
            {
                optionValue = defValue.getTextContent();
            }
            else if(sb.length() > 0)
            {
                optionValue = sb.toString();
            }

            if(!Utils.isNullOrEmpty(optSwitch))
            {
                boolean toBeMapped = shouldMapSwitch(optSwitch);
                if(toBeMapped && CU_SWITCH_MAP.containsKey(optSwitch))
                {
                    optSwitch = CU_SWITCH_MAP.get(optSwitch);
                }

                switch (valueTypeStr)
                {
                    case "includePath":
                    case "includeFiles":
                        return new IncludePathListOption(optSwitch, optionValue, buildConfig);
                    case "undefDefinedSymbols":
                    case "definedSymbols":
                        return new ListOption(optSwitch, optionValue, buildConfig);
                    case "string":
                        return new StringOption(optSwitch, optionValue, buildConfig);
                    case "enumerated":
                        // Only "-O" (from an id containing "toolchain.compiler.optimization") and
                        // "-std" get classes; an enumerated option mapped to any other switch is
                        // dropped.
                        if(optSwitch.equals("-O"))
                        {
                            return new OptimizationOption(optSwitch, optionValue, buildConfig);
                        }
                        if(optSwitch.equals("-std"))
                        {
                            return new DialectOption(optSwitch, optionValue, buildConfig);
                        }
                        return null;
                    case "boolean":
                        return new BooleanOption(optSwitch, optionValue, buildConfig);
                    default:
                        return null;
                }
            }
        }
        catch(XPathExpressionException | XPathFactoryConfigurationException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolves CDT variables in each "::"-separated path and drops paths that
     * end up empty.
     *
     * @param pathStr
     *            paths joined with "::".
     * @param configDescription
     *            configuration used to resolve the variables.
     * @return The resolved paths joined with "::", or "" if pathStr is empty.
     */
    public static String tryResolveVariableInPath(String pathStr, ICConfigurationDescription configDescription)
    {
        if(Utils.isNullOrEmpty(pathStr))
        {
            return "";
        }

        ICdtVariableManager mngr = CCorePlugin.getDefault().getCdtVariableManager();
        // The argument to split is a regex; trailing empty pieces are discarded, so "a::b::" gives
        // ["a", "b"].
        String[] paths = pathStr.split(ProjCfgUtils.VALUE_SEPARATOR);

        // Only the ${name:argument} form qualifies: word characters, a colon, then non-empty text.
        // "${workspace_loc:/p}/inc" is resolved, while "${ProjName}/inc" has no colon and is kept
        // as written.
        String ptn = "\\$\\{(\\w+):(.+)\\}([^\"]*)";

        for(int i = 0; i != paths.length; i++)
        {
            Matcher m = Pattern.compile(ptn).matcher(paths[i]);
            // find searches anywhere in the path, so a variable after a literal prefix also
            // triggers resolution of the whole string.
            if(m.find())
            {
                try
                {
                    // The whole path string is resolved for the given configuration, with ""
                    // substituted for variables the manager does not know.
                    paths[i] = mngr.resolveValue(paths[i], "", null, configDescription);
                }
                catch(Exception e)
                {
                    // A failed resolution empties the path, so the filter below drops it instead
                    // of keeping an unresolved entry.
                    paths[i] = "";
                    e.printStackTrace();
                }
            }
        }

        List<String> validPaths = Arrays.stream(paths).filter(path -> !Utils.isNullOrEmpty(path)).collect(Collectors.toList());
        return String.join(ProjCfgUtils.VALUE_SEPARATOR, validPaths);
    }

    /**
     * Returns "" for a null node, an empty attribute name, a node without an attribute map, or a
     * missing attribute.
     */
    public static String getAttributeValue(Node node, String attributeName)
    {
        if(node == null || Utils.isNullOrEmpty(attributeName))
        {
            return "";
        }

        NamedNodeMap attributes = node.getAttributes();
        if(attributes == null)
        {
            return "";
        }

        Node attributeNode = attributes.getNamedItem(attributeName);
        if(attributeNode == null)
        {
            return "";
        }

        return attributeNode.getTextContent();
    }

    /**
     * Compiles a new expression on each call, which callers evaluate relative to whatever node
     * they pass. Compilation errors and factory-configuration errors are thrown to the caller.
     */
    public static XPathExpression newXPathExpr(String expr) throws XPathExpressionException, XPathFactoryConfigurationException
    {
        XPATH_FACTORY.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return XPATH_FACTORY.newXPath().compile(expr);
    }
}

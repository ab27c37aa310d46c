/* Stand-in for CDT: reading and writing the build settings of a .cproject (XML as CDT writes it). */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration.FileInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectDescription.ConfigurationDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The layout: cproject / storageModule[moduleId=org.eclipse.cdt.core.settings] / cconfiguration / storageModule
 * [moduleId=cdtBuildSystem] / configuration / folderInfo[resourcePath=""] / toolChain / (builder, tool / option /
 * listOptionValue), and configuration / fileInfo[resourcePath] / tool for file overrides. Other content is not kept.
 */
final class CProjectFile {
    private static final String SETTINGS = "org.eclipse.cdt.core.settings";
    private static final String BUILD_SYSTEM = "cdtBuildSystem";

    private CProjectFile() {
    }

    static ProjectDescription read(File file, IProject project) throws CoreException {
        Element root;
        try {
            root = newDocumentBuilder().parse(file).getDocumentElement();
        } catch (SAXException | IOException e) {
            throw new CoreException(CCorePlugin.createStatus("cannot read " + file, e));
        }
        ProjectDescription des = new ProjectDescription(project);
        for (Element settings : children(root, "storageModule")) {
            if (!SETTINGS.equals(settings.getAttribute("moduleId"))) {
                continue;
            }
            for (Element cconfiguration : children(settings, "cconfiguration")) {
                String buildSystemId = null;
                Element configuration = null;
                for (Element module : children(cconfiguration, "storageModule")) {
                    if (SETTINGS.equals(module.getAttribute("moduleId"))) {
                        buildSystemId = attribute(module, "buildSystemId");
                    } else if (BUILD_SYSTEM.equals(module.getAttribute("moduleId"))) {
                        configuration = first(module, "configuration");
                    }
                }
                if (configuration != null) {
                    des.add(buildSystemId, readConfiguration(configuration, project));
                }
            }
        }
        return des;
    }

    private static Configuration readConfiguration(Element element, IProject project) {
        Element toolChain = null;
        for (Element folderInfo : children(element, "folderInfo")) {
            // Only the root folderInfo is read, so folder settings that CDT keeps as further
            // folderInfo elements with a non-empty resourcePath are dropped here and are not
            // written back by write.
            if (folderInfo.getAttribute("resourcePath").isEmpty()) {
                toolChain = first(folderInfo, "toolChain");
                break;
            }
        }
        Configuration cfg = new Configuration(attribute(element, "id"), attribute(element, "name"),
                attribute(element, "parent"), project, readToolChain(toolChain));
        cfg.setArtifactName(attribute(element, "artifactName"));
        cfg.setBuildArtefactType(attribute(element, "buildArtefactType"));
        for (Element fileInfo : children(element, "fileInfo")) {
            cfg.putFileInfo(new FileInfo(attribute(fileInfo, "id"), fileInfo.getAttribute("resourcePath"),
                    readTools(fileInfo)));
        }
        return cfg;
    }

    /** A missing tool-chain or builder is read as one with the empty id; managedBuildOn is true unless "false". */
    private static ToolChain readToolChain(Element element) {
        Element builder = element == null ? null : first(element, "builder");
        Builder b = builder == null ? new Builder("", null, null, true, false)
                : new Builder(builder.getAttribute("id"), attribute(builder, "superClass"),
                        attribute(builder, "buildPath"), !"false".equals(builder.getAttribute("managedBuildOn")),
                        "true".equals(builder.getAttribute("keepEnvironmentInBuildfile")));
        return element == null ? new ToolChain("", null, b, List.of())
                : new ToolChain(element.getAttribute("id"), attribute(element, "superClass"), b,
                        readTools(element));
    }

    private static List<Tool> readTools(Element parent) {
        List<Tool> tools = new ArrayList<>();
        for (Element tool : children(parent, "tool")) {
            List<Option> options = new ArrayList<>();
            for (Element option : children(tool, "option")) {
                options.add(readOption(option));
            }
            tools.add(new Tool(tool.getAttribute("id"), attribute(tool, "superClass"), options));
        }
        return tools;
    }

    /** Without valueType an option with listOptionValue children is a stringList, else a string. */
    private static Option readOption(Element element) {
        List<String> values = new ArrayList<>();
        for (Element value : children(element, "listOptionValue")) {
            // Only each value is kept; the builtIn flag that CDT stores on every listOptionValue
            // is dropped, and write marks every value builtIn="false".
            values.add(value.getAttribute("value"));
        }
        String type = attribute(element, "valueType");
        if (type == null) {
            type = values.isEmpty() ? "string" : "stringList";
        }
        String value = attribute(element, "value");
        Object v = Option.LIST_TYPES.contains(type) ? values
                : "boolean".equals(type) && value != null ? Boolean.valueOf(value) : value;
        return new Option(element.getAttribute("id"), attribute(element, "superClass"), type, v);
    }

    static byte[] write(ProjectDescription des) throws CoreException {
        Document doc = newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        doc.appendChild(doc.createProcessingInstruction("fileVersion", "4.0.0"));
        Element root = (Element) doc.appendChild(doc.createElement("cproject"));
        root.setAttribute("storage_type_id", "org.eclipse.cdt.core.XmlProjectDescriptionStorage");
        Element settings = append(root, "storageModule", "moduleId", SETTINGS);
        for (ConfigurationDescription cd : des.getConfigurationList()) {
            Configuration cfg = cd.getConfiguration();
            Element cconfiguration = append(settings, "cconfiguration", "id", cfg.getId());
            append(cconfiguration, "storageModule", "buildSystemId", cd.getBuildSystemId(), "id", cfg.getId(),
                    "moduleId", SETTINGS, "name", cfg.getName());
            Element module = append(cconfiguration, "storageModule", "moduleId", BUILD_SYSTEM, "version", "4.0.0");
            Element configuration = append(module, "configuration", "artifactName", cfg.getArtifactName(),
                    "buildArtefactType", cfg.getBuildArtefactType(), "id", cfg.getId(), "name", cfg.getName(),
                    "parent", cfg.getParentId());
            Element folderInfo = append(configuration, "folderInfo", "id", cfg.getId() + ".", "name", "/",
                    "resourcePath", "");
            ToolChain tc = cfg.getToolChain();
            Element toolChain = append(folderInfo, "toolChain", "id", tc.getId(), "superClass", tc.getSuperClassId());
            Builder b = tc.getBuilder();
            append(toolChain, "builder", "buildPath", b.getBuildPath(), "id", b.getId(), "keepEnvironmentInBuildfile",
                    String.valueOf(b.isKeepEnvironmentInBuildfile()), "managedBuildOn",
                    String.valueOf(b.isManagedBuildOn()), "superClass", b.getSuperClassId());
            writeTools(toolChain, tc.getToolList());
            for (FileInfo fi : cfg.getFileInfos()) {
                String name = fi.getPath().substring(fi.getPath().lastIndexOf('/') + 1);
                writeTools(append(configuration, "fileInfo", "id", fi.getId(), "name", name, "resourcePath",
                        fi.getPath()), fi.getToolList());
            }
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (TransformerException e) {
            throw new CoreException(CCorePlugin.createStatus("cannot write .cproject", e));
        }
    }

    private static void writeTools(Element parent, List<Tool> tools) {
        for (Tool tool : tools) {
            Element t = append(parent, "tool", "id", tool.getId(), "superClass", tool.getSuperClassId());
            for (Option option : tool.getOptions()) {
                boolean list = option.isList();
                Object value = option.getValue();
                Element o = append(t, "option", "id", option.getId(), "superClass", option.getSuperClassId(),
                        "value", list || value == null ? null : value.toString(), "valueType", option.getValueType());
                for (String v : option.getListValue()) {
                    append(o, "listOptionValue", "builtIn", "false", "value", v);
                }
            }
        }
    }

    /** Appends an element with the given name/value attribute pairs; null values are left out. */
    private static Element append(Element parent, String name, String... attributes) {
        Element element = parent.getOwnerDocument().createElement(name);
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                element.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        parent.appendChild(element);
        return element;
    }

    private static DocumentBuilder newDocumentBuilder() throws CoreException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new CoreException(CCorePlugin.createStatus("no XML parser", e));
        }
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static Element first(Element parent, String name) {
        List<Element> elements = children(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getNodeName())) {
                elements.add(e);
            }
        }
        return elements;
    }
}

/*
 * Loads dispatch rules once from a classpath XML resource, then names the thread class that should
 * handle each piece of received data. The private constructor runs load() while the single
 * instance is built, so both lists are filled before getInstance() can hand the instance out.
 * load() turns each usable command element into an HrmcpThreadXmlData and appends it in document
 * order. agreeData() asks those rules in that order and returns the first class name any of them
 * accepts. getPrefix() exposes the pre values of the stored rules, in the same order.
 */
package com.belnonex.hrmcp.socket.properties;

import com.belnonex.crypt.common.log.TraceLog;
import com.belnonex.crypt.common.util.Binary;
import com.belnonex.crypt.common.xml.XmlDocument;
import com.belnonex.hrmcp.socket.data.HrmcpSocketData;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <br>
 * xmlファイルを読み込んだクラス<br>
 * スレッドで実行するクラスを判定する。<br>
 */
public class HrmcpThreadXml
{
    /**
     * singleton実装。
     */
    private static final HrmcpThreadXml INSTANCE = new HrmcpThreadXml();
    
    /** 読み込むxmlファイルのパス */
    private static final String FILE_PATH = "/com/belnonex/hrmcp/socket/thread/thread.xml"; //$NON-NLS-1$
    
    /** コマンドパラメータ(command) */
    private static final String TAG_COMMAND = "command"; //$NON-NLS-1$
    /** 属性パラメータ(state) */
    private static final String ATTR_STATE = "state"; //$NON-NLS-1$
    /** 属性パラメータ(pre) */
    private static final String ATTR_PRE = "pre"; //$NON-NLS-1$
    /** 属性パラメータ(cryptMode) */
    private static final String ATTR_CRYPT_MODE = "cryptMode"; //$NON-NLS-1$
    /** 属性パラメータ(sendCryptMode) */
    private static final String ATTR_SEND_CRYPT_MODE = "sendCryptMode"; //$NON-NLS-1$
    /** 属性パラメータ(debugMode) */
    private static final String ATTR_DEBUG_MODE = "debugMode"; //$NON-NLS-1$
    /** 属性パラメータ(class) */
    private static final String ATTR_CLASS = "class"; //$NON-NLS-1$
    
    /** xmlファイルでのcommandタグ一覧 */
    private List<HrmcpThreadXmlData> list = new LinkedList<HrmcpThreadXmlData>();
    
    /** preタグの値一覧 */
    private List<String> preList = new LinkedList<String>();
    
    /**
     * コンストラクタ。
     */
    private HrmcpThreadXml()
    {
        // Runs during static initialization of INSTANCE. If reading the resource fails with an
        // IOException, load() only logs it, and the lists keep whatever they held at that point;
        // with no rules, agreeData() returns null for all data.
        load();
    }
    
    /**
     * singleton実装。
     * 
     * @return 唯一のHrmcpThreadXmlインスタンス
     */
    public static HrmcpThreadXml getInstance()
    {
        return INSTANCE;
    }
    
    /**
     * 該当するclassを返す。
     * 
     * @param socketData ソケット外部情報
     * @param data サーバから受け取ったデータ
     * @return 該当したclass
     */
    public String agreeData(HrmcpSocketData socketData, Binary data)
    {
        String className = null;
        // Rules are tried in the order they appeared in the XML, and the first non-null answer
        // wins even if later rules would also match. The result is null when the list is empty or
        // no rule matches.
        for (int i = 0; i < this.list.size(); i++)
        {
            String tmp = this.list.get(i).agreeData(socketData, data);
            if (tmp != null)
            {
                className = tmp;
                break;
            }
        }
        return className;
    }
    
    /**
     * preタグの一覧を返す。
     * 
     * @return preタグ一覧
     */
    public List<String> getPrefix()
    {
        // Returns the internal list itself, so a caller that changes it changes the prefixes this
        // instance reports.
        return this.preList;
    }
    
    /**
     * xmlファイルを読み込む。
     */
    private void load()
    {
        try
        {
            // getElementsByTagName searches all descendants of the root, so command elements
            // nested at any depth are read, in document order.
            XmlDocument doc = new XmlDocument(HrmcpThreadXml.class.getResourceAsStream(FILE_PATH));
            Element root = doc.getDocument().getDocumentElement();
            NodeList commands = root.getElementsByTagName(TAG_COMMAND);
            for (int i = 0; i < commands.getLength(); i++)
            {
                if (commands.item(i) instanceof Element)
                {
                    // isCondition records whether at least one matching attribute was given. A
                    // command with only a class attribute is dropped, so no stored rule can accept
                    // every piece of data unconditionally.
                    boolean isCondition = false;
                    Element command = (Element)commands.item(i);
                    String state = command.getAttribute(ATTR_STATE);
                    // getAttribute gives an empty string for a missing attribute, so empty and
                    // absent are treated alike; both become null, meaning the status is not
                    // checked.
                    if (state.equals(""))
                    {
                        state = null;
                    }
                    else
                    {
                        isCondition = true;
                    }
                    String pre = command.getAttribute(ATTR_PRE);
                    if (pre.equals(""))
                    {
                        pre = null;
                    }
                    else
                    {
                        // The XML holds a literal backslash followed by t, and this turns each
                        // such two-character sequence into a real tab. For example, the attribute
                        // text a\tb becomes a, tab, b.
                        pre = pre.replaceAll("\\\\t", "\t"); //$NON-NLS-1$ //$NON-NLS-2$
                        isCondition = true;
                    }
                    String cryptMode = command.getAttribute(ATTR_CRYPT_MODE);
                    // This tri-state encoding is shared with HrmcpThreadXmlData. 1 means true, and
                    // 0 means any text Boolean.parseBoolean does not read as true, so a value like
                    // yes counts as false. 2 means the attribute is absent and the flag is not
                    // checked.
                    int iCryptMode = 2;
                    if (cryptMode.equals("") == false)
                    {
                        if (Boolean.parseBoolean(cryptMode))
                        {
                            iCryptMode = 1;
                        }
                        else
                        {
                            iCryptMode = 0;
                        }
                        isCondition = true;
                    }
                    String sendCryptMode = command.getAttribute(ATTR_SEND_CRYPT_MODE);
                    // Same tri-state encoding as cryptMode, applied to sendCryptMode.
                    int iSendCryptMode = 2;
                    if (sendCryptMode.equals("") == false)
                    {
                        if (Boolean.parseBoolean(sendCryptMode))
                        {
                            iSendCryptMode = 1;
                        }
                        else
                        {
                            iSendCryptMode = 0;
                        }
                        isCondition = true;
                    }
                    String debugMode = command.getAttribute(ATTR_DEBUG_MODE);
                    // Same tri-state encoding again, applied to debugMode.
                    int iDebugMode = 2;
                    if (debugMode.equals("") == false)
                    {
                        if (Boolean.parseBoolean(debugMode))
                        {
                            iDebugMode = 1;
                        }
                        else
                        {
                            iDebugMode = 0;
                        }
                        isCondition = true;
                    }
                    if (isCondition)
                    {
                        String className = command.getAttribute(ATTR_CLASS);
                        // A rule without a class name is skipped even when it has conditions, and
                        // its prefix is then not added to preList either.
                        if (className.equals("") == false) //$NON-NLS-1$
                        {
                            HrmcpThreadXmlData data = new HrmcpThreadXmlData(
                                    state,
                                    pre,
                                    iCryptMode,
                                    iSendCryptMode,
                                    iDebugMode,
                                    className);
                            this.list.add(data);
                            // Only non-null prefixes go into preList. The same prefix from several
                            // commands is kept once per command.
                            if (pre != null)
                            {
                                this.preList.add(pre);
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // The failure is logged and swallowed, so the singleton is still created and its use
            // goes on without the missing rules.
            e.printStackTrace();
            TraceLog.getLoggerInstance().info(FILE_PATH + " is not read.");
        }
    }
}

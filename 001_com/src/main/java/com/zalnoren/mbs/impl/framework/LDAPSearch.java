/*
 * Parses LDAP-style filter strings such as "(&(a=1)(b>=2))" into a tree of pooled LDAPSearch nodes
 * and evaluates that tree against property dictionaries. A composite node keeps its first child in
 * filterList and chains its siblings through next, while a leaf holds one attribute test with
 * either a plain value or wildcard tokens. createFilter drives parse, parseList, parseOp and
 * parseVal, then collapses single-child wrappers. For shared filters it also splices the leaves
 * into a static chain headed by lists and ended by listsEnd, linked forward and back under the
 * lists monitor. Matching runs match, match0 and match0_ down to compare0, which picks a
 * comparison by the runtime type of the property value, and bundle-tied filters count satisfied
 * children upward through incParentCount.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.string.CharBuffer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * One node of a filter tree, either a composite AND/OR node with children or a leaf holding one
 * attribute test; it is also the ObjectCreator its own pool uses to make fresh nodes.
 */
public
final
class LDAPSearch implements Filter, ObjectCreator {

    // LDAP operations
    protected final static byte AND    = 0;
    /**
     * AND is 0 and OR is 1, and each simple operator is its own bit, so (op & SIMPLE) != 0 marks a
     * leaf; SIMPLE is 2|4|8|16|32 = 62, and 0 & 62 and 1 & 62 are both 0.
     */
    protected final static byte OR     = 1;
    protected final static byte EQ     = 1 << 1;
    protected final static byte GR     = 4;
    protected final static byte LS     = 1 << 3;
    protected final static byte PRESENT= 1 << 4;
    protected final static byte APPROX = 1 << 5;
    protected final static byte SIMPLE = EQ | GR | LS | PRESENT | APPROX;

    /**
     * Message texts passed to InvalidSyntaxException by the parser.
     */
    private final static String NULL     = "Null Query";
    private final static String GARBAGE  = "Trailing Garbage";
    private final static String MALFORMED= "Malformed Query";
    private final static String EMPTY    = "Empty List";
    private final static String OPERATOR = "Undefined Operator";
    private final static String BAD      = "Wildcards Are Valid Only With '=' Operator";
    /**
     * True when this node's leaves are linked into the static chain at lists; clear() uses it to
     * decide whether to unlink them first.
     */
    private boolean inRefList = false;

    /**
     * Number of children parseList counted; it is only incremented while the node is tied to a
     * bundle (bi set).
     */
    int childrenCount = 0; //filter - child elements count
    /**
     * Incremented by incParentCount and compared with childrenCount to decide satisfied.
     */
    int matchedCount = 0;  //number of matched bundles or children filters
    boolean satisfied = false;
    /**
     * Set only for children of a bundle-tied node, so incParentCount can climb to the parent.
     */
    LDAPSearch parent; //filter parent
    BundleImpl bi = null;
    private boolean service = false;
    /**
     * Set on a bundle-tied root so incParentCount cannot mark it satisfied until checkMatched
     * clears the flag.
     */
    boolean blockstart = false;

    /**
     * Reflection handles for Comparable, java.math.BigInteger and java.math.BigDecimal, loaded
     * lazily on first need; math_failed keeps a bit mask of what could not be loaded.
     */
    private static Class comparable;
    private static Method compareTo;
    private static boolean comparable_failed = false;
    private static int math_failed = 0;
    private static Class bigInt = null;
    private static Class bigDec = null;
    private static Constructor bigIntCons = null;
    private static Constructor bigDecCons = null;
    private static Method compareBigInt = null;
    private static Method compareBigDec = null;

    /**
     * Looks up Comparable.compareTo(Object) by reflection; any failure sets comparable_failed for
     * good, so later callers skip the attempt, and the return value is true only on success.
     */
    private static boolean loadComparable() {
        try{
            comparable = Class.forName("java.lang.Comparable");
            compareTo = comparable.getMethod(
                    "compareTo",
                    objectClass == null ? objectClass = classForName("java.lang.Object") : objectClass
            );
        }catch(Throwable th){
            comparable_failed = true;
        }
        return !comparable_failed;
    }

    /**
     * Try to load java.math classes. This method is not thread safe.
     * Returns a bit mask; 0x1 is set if java.math.BigInteger could not be loaded.
     */
    private static int loadMathClasses(){
        // The single String parameter type shared by both constructor lookups below.
        Class params[] = {stringClass == null ? stringClass = classForName("java.lang.String") : stringClass};
        try{
            bigInt = Class.forName("java.math.BigInteger");
            bigIntCons = bigInt.getConstructor(params);
            compareBigInt = bigInt.getMethod("compareTo", new Class[]{bigInt});
        }catch(Throwable th){
            // Bit 0x1 tells compare0 that BigInteger comparison is unavailable.
            math_failed = 1;
        }
        try{
            bigDec = Class.forName("java.math.BigDecimal");
            bigDecCons = bigDec.getConstructor(params);
            compareBigDec = bigDec.getMethod("compareTo", new Class[]{bigDec});
        }catch(Throwable th){
            math_failed &= 2;
        }
        return math_failed;
    }

    /**
     * Pool factory method: it marks the current thread, creates a node directly or through
     * Framework.security.doPrivileged when useDoPrivileged is on, and on an exception logs a
     * warning (level 2 or higher) and returns null.
     */
    public Object getInstance(){
      Thread markedThread = PrivThManagerImpl.markCurrent0();
      try{
          if(!Framework.useDoPrivileged){
              return new LDAPSearch();
          }else{
              try{
                  return Framework.security.doPrivileged(280, null, null, null, null);
              }catch(Exception ex){
                  if(FWLog.LVL >= 2){
                      FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
                  }
                  return null;
              }
          }
      } finally {
          // markCurrent0 may return null, and only a thread it actually marked is unmarked.
          if(markedThread != null){
              PrivThManagerImpl.unmark0(markedThread);
          }
      }
    }


    /**
     * Takes a node from the shared pool; the pool was built with an LDAPSearch as its creator, so
     * the cast holds.
     */
    static LDAPSearch getFilter() {
        return (LDAPSearch)pool.getObject();
    }

    /**
     * Shared-filter form: the result is spliced into the lists chain and is not tied to any
     * bundle.
     */
    static LDAPSearch createFilter(String filter) throws InvalidSyntaxException {
        return createFilter(filter, true, false, null);
    }

    /**
     * Builds a filter tree from text, throwing InvalidSyntaxException for null input, bad syntax
     * or non-blank text after the closing ')'. With addToRefList false the root is tied to bimpl
     * and marked blockstart, so bundle matching counts cannot fire before checkMatched runs.
     */
    static LDAPSearch createFilter(String filter, boolean addToRefList, boolean service, BundleImpl bimpl) throws InvalidSyntaxException {
        if (filter == null) {
            throw new InvalidSyntaxException(NULL, filter);
        }
        LDAPSearch f = getFilter();
        f.inRefList = addToRefList;
        if(!addToRefList){
            f.bi = bimpl;
            f.parent = null;
            f.service = service;
            f.blockstart = true;
        }
        // parse skips leading blanks and returns the index just past the outer ')'.
        int tail = parse(f, filter, 0, true);
        if (tail != filter.length() && !checkTail(filter, tail)) {
            // The root is not yet in the chain, so the flag is dropped before clear() to keep it
            // from unlinking nodes that were never linked.
            f.inRefList = false;
            f.clear();
            pool.releaseObject(f);
            throw new InvalidSyntaxException(GARBAGE, filter.substring(tail));
        }
        if (f.filterList != null){
            // While the root holds exactly one child, that child replaces the root and combines
            // its own negation with the root's, so "(&(a=1))" ends up as the plain "(a=1)" node; the discarded wrapper
            // is cleared and pooled once.
            for (;f.filterList.next == null;){
                // Negation toggles rather than copies, e.g. "(!(&(a=1)))" has root not=true and
                // child not=false, so the surviving "(a=1)" node gets not=true.
                f.filterList.not ^= f.not;
                LDAPSearch tmp = f;
                f = f.filterList;
                tmp.filterList = null;
                tmp.clear();
                // alreadyReleased stops the same discarded wrapper from entering the pool twice.
                if(!tmp.alreadyReleased){
                    pool.releaseObject(tmp);
                    tmp.alreadyReleased = true;
                }
                if (f.filterList == null){
                    return f;
                }
            }
            // Only reached when the root keeps at least two children, which clear() relies on when
            // it reads filterList.next.
            if(addToRefList){
                synchronized(lists){
                    // The first leaf under the second child stores the old tail as a back link,
                    // the old tail points forward to this root's first child, and the first leaf
                    // under the first child becomes the new tail.
                    f.filterList.next.findSimple().filterList = listsEnd;
                    listsEnd.filterList = f.filterList;
                    listsEnd = f.filterList.findSimple();
                }
            }
        }
        return f;
    }

    /**
     * True when every character from tail to the end is a blank (code at or below ' ').
     */
    private static boolean checkTail(String filter, int tail){
        for(; tail != filter.length(); ++tail){
            if(filter.charAt(tail) > ' '){
                return false;
            }
        }
        return true;
    }

    /**
     * Follows first-child links down to the first leaf; a leaf returns itself at once, because its
     * own filterList is used only as a chain link.
     */
    private LDAPSearch findSimple(){
        if((op & SIMPLE) == 0){
            if(filterList == null){
                //filterList could be null if the creation is not finished yet,
                //so wait briefly before looking again
                try{
                    Thread.sleep(50L);
                }catch(InterruptedException exc){
                    //ignore
                }
            }
            return (filterList != null) ? filterList.findSimple() : this;
        }else{
            return this;
        }
    }

    /**
     * Runs clear() when the node is collected, so its children go back to the pool and its leaves
     * leave the chain.
     */
    protected void finalize() {
        clear();
    }

    /**
     * Clears the whole subtree and returns this node to the pool.
     */
    void free(){
        clear();
        pool.releaseObject(this);
    }

    /**
     * Order matters: the chain is unlinked while the children are still attached, because
     * findSimple needs them to reach the linked leaves; clear2 then releases them.
     */
    protected void clear() {
        clear1();
        filter = null;
        if (filterList != null) {
            if(inRefList){
                synchronized(lists){
                    // simple2's back link names the previous filter's tail; it is cut here so the
                    // neighbours can be joined directly.
                    LDAPSearch simple2 = filterList.next.findSimple();
                    LDAPSearch prev = simple2.filterList;
                    simple2.filterList = null;
                    LDAPSearch simple1 = filterList.findSimple();
                    // With no forward link this filter held the chain's tail, so prev becomes the
                    // new tail; otherwise prev is joined to the next filter and that filter's
                    // back-link leaf is pointed at prev.
                    if(simple1.filterList == null){
                        prev.filterList = null;
                        listsEnd = prev;
                    }else{
                        prev.filterList = simple1.filterList;
                        simple1.filterList = null;
                        LDAPSearch simple3 = prev.filterList.next.findSimple();
                        simple3.filterList = prev;
                    }
                }
            }
            clear2();
        }
        next = null;
        inRefList = false;
    }

    /**
     * Resets the test and bundle-matching state of one node, leaving the child, sibling and chain
     * links alone.
     */
    protected void clear1(){
        op = AND;
        not = false;
        attribute = value = originAttr = null;
        tokens = null;
        tcount = tokensState = 0;
        filter = null;
        hash = 0;
        bi = null;
        parent = null;
        matchedCount = childrenCount = 0;
        satisfied = false;
        blockstart = false;
    }

    /**
     * Requires filterList to be non-null, as the do-while reads it before testing; each child is
     * reset, its own children released first, then detached and pooled.
     */
    protected void clear2(){
        do{
            filterList.clear1();
            if(filterList.filterList != null){
                filterList.clear2();
            }
            LDAPSearch tmp = filterList;
            filterList = filterList.next;
            tmp.filterList = null;
            tmp.next = null;
            pool.releaseObject(tmp);
        }while(filterList != null);
    }

    /**
     * The framework's own references are matched against the registration's property dictionary
     * directly; any other reference is wrapped in ReferenceAsDict. Both use case-insensitive
     * lookup.
     */
    public boolean match(ServiceReference ref) {
        return ref instanceof ServiceReferenceImpl ? match0(((ServiceReferenceImpl) ref).reg.sProps, false) :
                          match0(new ReferenceAsDict(ref), false);
    }

    /**
     * Keys are passed through ServiceRegistrationImpl.toLowerCase so the lowercased attribute
     * names can find them; a null dictionary reaches the leaves as absent values.
     */
    public boolean match(Dictionary props) {
        return match0(props == null ? null : ServiceRegistrationImpl.toLowerCase(props), false);
    }
    /**
     * Evaluates against the registration's previous properties, kept in sPropsOld.
     */
    public boolean matchOldProperties(ServiceReferenceImpl ref){
        return match0(ref.reg.sPropsOld, false);
    }

    // LDAP logical operations
    protected boolean match0(Dictionary props, boolean caseSensitive){
        Thread markedThread = PrivThManagerImpl.markCurrent0();
        try{
            if(!Framework.useDoPrivileged){
                return match0_(props, caseSensitive);
            }else{
                try{
                    Boolean res = (Boolean)Framework.security.
                        doPrivileged(281, this, props, new Boolean(caseSensitive), null);
                    return res.booleanValue();
                } catch(Exception ex){
                    if(FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
                    }
                    return false;
                }
            }
        } finally {
            if(markedThread != null){
                PrivThManagerImpl.unmark0(markedThread);
            }
        }
    }
    /**
     * AND stops at the first failing child and OR at the first passing one; the result is flipped
     * when not is set, so "(!(|(a=1)(b=2)))" is false as soon as a=1 matches.
     */
    protected boolean match0_(Dictionary props, boolean caseSensitive) {
        switch (op) {
        case AND:
            for (LDAPSearch tmp = filterList; tmp != null; tmp = tmp.next) {
                if (!tmp.match0_(props, caseSensitive)) {
                    return not;
                }
            }
            return !not;
        case OR:
            for (LDAPSearch tmp = filterList; tmp != null; tmp = tmp.next) {
                if (tmp.match0_(props, caseSensitive)) {
                    return !not;
                }
            }
            return not;
        default:
            // Case-sensitive lookup uses the name as written (originAttr), otherwise the
            // lowercased attribute.
            Object val = (props == null ? null : caseSensitive ? props.get(originAttr) : props.get(attribute));
            // A missing value yields not, so "(a=1)" fails and "(!(a=1))" passes; PRESENT tests
            // only existence, e.g. "(a=*)" with a absent gives not == true, which is false.
            return (op == PRESENT) ? not == (val == null) : val == null ? not : not != compare0(val, op);
        }
    }

    /**
     * Same wrapper as match0 around compare0, with false returned when the privileged call fails.
     */
    protected boolean compare(Object obj, byte op){
        Thread old = PrivThManagerImpl.markCurrent0();
        try{
            if(!Framework.useDoPrivileged){
                return compare0(obj, op);
            }else{
                try{
                    Boolean res = (Boolean)Framework.security.doPrivileged(282, this, obj, new Byte(op), null);
                    return res.booleanValue();
                } catch(Exception ex){
                    if(FWLog.LVL >= 2){
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
                    }
                    return false;
                }
            }
        } finally {
            if(old != null){
                PrivThManagerImpl.unmark0(old);
            }
        }
    }

    /**
     * The property value is the left side and the filter value the right, so LS means property <=
     * value and GR property >= value. Collections become arrays and any array element may match;
     * parse errors or other exceptions fall to the Throwable handler and yield false.
     */
    protected final boolean compare0(Object obj, byte op){
        if(obj instanceof String){
            return compareString(op, (String)obj);
        }else if(obj instanceof Collection){
            obj = ((Collection)obj).toArray();
        }
        Class clazz = obj.getClass();
        if(clazz.isArray()){
            return compareArray(op, obj);
        }else if(obj instanceof Vector){
            Vector v = (Vector)obj;
            int len = v.size();
            for(int i = 0; i < len; ++i){
                if(compare0(v.elementAt(i), op)){
                    return true;
                }
            }
            return false;
        }

        // Wildcard filters keep their text in tokens and leave value null, so non-string types
        // return false before value is read.
        boolean isToken = tokens != null;
        char c, cc;
        try{
            if(obj instanceof Number){
                if(isToken){
                    return false;
                }
                if(obj instanceof Integer){
                    int i = Integer.parseInt(value.trim());
                    int ii = ((Integer)obj).intValue();
                    // e.g. property Integer 5 with "(a<=7)" gives 5 <= 7, true; APPROX is treated
                    // as plain equality for numbers.
                    switch(op){
                        case LS:
                            return ii <= i;
                        case GR:
                            return ii >= i;
                        default: //EQ, APPROX
                            return ii == i;
                    }
                }else if(obj instanceof Long){
                    long l = Long.parseLong(value.trim());
                    long ll = ((Long)obj).longValue();
                    switch(op){
                        case LS:
                            return ll <= l;
                        case GR:
                            return ll >= l;
                        default: //EQ, APPROX
                            return ll == l;
                    }
                }else if(obj instanceof Short){
                    short s = Short.parseShort(value.trim());
                    short ss = ((Short)obj).shortValue();
                    switch(op){
                        case LS:
                            return ss <= s;
                        case GR:
                            return ss >= s;
                        default: //EQ, APPROX
                            return ss == s;
                    }
                }else if(obj instanceof Byte){
                    long b = Byte.parseByte(value.trim());
                    long bb = ((Byte)obj).byteValue();
                    switch(op){
                        case LS:
                            return bb <= b;
                        case GR:
                            return bb >= b;
                        default: //EQ, APPROX
                            return bb == b;
                    }
                }else if(obj instanceof Double){
                    double d = new Double(value.trim()).doubleValue();
                    double dd = ((Double)obj).doubleValue();
                    switch(op){
                        case LS:
                            return dd <= d;
                        case GR:
                            return dd >= d;
                        default: //EQ, APPROX
                            return dd == d;
                    }
                }else if(obj instanceof Float){
                    float f = new Float(value.trim()).floatValue();
                    float ff = ((Float)obj).floatValue();
                    switch(op){
                        case LS:
                            return ff <= f;
                        case GR:
                            return ff >= f;
                        default: //EQ, APPROX
                            return ff == f;
                    }
                }else if((math_failed & 1) != 0){
                    return false; // java.math is not available
                }else{
                    // compareTo is called on the filter value, so the sign is reversed: property
                    // 10 with "(a>=3)" gives 3.compareTo(10) = -1, and GR accepts result <= 0.
                    int result = 0;
                    Object big = null;
                    if(clazz == bigInt || (bigInt == null && obj.getClass().getName().equals("java.math.BigInteger") && ((loadMathClasses() & 1) == 0))){
                        big = bigIntCons.newInstance(value.trim());
                        result = ((Integer)compareBigInt.invoke(big, new Object[]{obj})).intValue();
                    }
                    if((math_failed & 2) == 0 && clazz == bigDec || (bigDec == null && obj.getClass().getName().equals("java.math.BigDecimal") && ((loadMathClasses() & 2) == 0))){
                        big = bigDecCons.newInstance(value.trim());
                        result = ((Integer)compareBigDec.invoke(big, new Object[]{obj})).intValue();
                    }
                    // When big is null the number was some other Number type, and control drops to
                    // the String-constructor branch below.
                    if(big != null){
                        switch(op){
                            case GR:
                                return result <= 0;
                            case LS:
                                return result >= 0;
                            default:
                                return result == 0;
                        }
                    }
                }
            }
            if( obj instanceof Character ){
                if(isToken){
                    return false;
                }
                // Only the first character of the filter value counts; an empty value throws and
                // ends in the handler as false.
                c = value.charAt(0);
                cc = ((Character)obj).charValue();
                switch(op){
                    case LS:
                        return cc <= c;
                    case GR:
                        return cc >= c;
                    case APPROX:
                        return Character.toLowerCase(cc) == Character.toLowerCase(c);
                    default: //EQ
                        return cc == c;
                }
            }else if(obj instanceof Boolean){
                if(isToken){
                    return false;
                }
                // Boolean.valueOf yields true only for "true" ignoring case, so any other text
                // compares as false.
                boolean b = Boolean.valueOf(value).booleanValue();
                boolean bb = ((Boolean)obj).booleanValue();
                switch(op){
                    // false orders below true: property true with "(a<=false)" gives !true ||
                    // false, which is false.
                    case LS:
                        return !bb || b;
                    case GR:
                        return bb || !b;
                    default: //EQ, APPROX
                        return bb == b;
                }
            }else{
                // Other types are rebuilt from the filter text through a public String
                // constructor, then compared by Comparable when the class implements it and by
                // equals otherwise.
                Thread markedThread = null;
                try{
                    Constructor objConst = clazz.getConstructor(new Class[]{stringClass == null ? stringClass = classForName("java.lang.String") : stringClass});
                    boolean accessible = objConst.isAccessible();
                    if(!accessible){
                        objConst.setAccessible(true);
                    }

                    // With security on, the thread is unmarked for the comparison and marked again
                    // in the outer finally.
                    if(Framework.useSecurity){
                        PrivThManagerImpl.unmark0(markedThread == null ? markedThread = Thread.currentThread() : markedThread);
                    }

                    try{
                        // A leading wildcard cannot be turned into an object, so such filters
                        // never match these types.
                        if((tokensState & 1) != 0){
                            return false;
                        }
                        // Rebuilds the unescaped filter text, joining any tokens with '*'.
                        String value = val(new StringBuffer(10), false).toString();
                        if(Framework.useSecurity){
                            return ((Boolean)Framework.security.
                                    doPrivileged(op == LS ? 7 :
                                        op == GR ? 8 :
                                        9,
                                    objConst,
                                    value, obj, null)).booleanValue();
                        }else{
                            Object newObj = objConst.newInstance(new Object[]{value});
                            if(!comparable_failed && (comparable != null || loadComparable()) && comparable.isAssignableFrom(clazz)){
                                int result = ((Integer)compareTo.invoke(newObj, new Object[]{obj})).intValue();
                                switch(op){
                                    case GR:
                                        return  result <= 0;
                                    case LS:
                                        return  result >= 0;
                                    default:
                                        return  result == 0;
                                }
                            }else{
                                return obj.equals(newObj);
                            }
                        }
                    }finally{
                        if(!accessible){
                            objConst.setAccessible(false);
                        }
                    }
                }catch(NoSuchMethodException nsme){
                    // Without a String constructor the value's toString() is compared as a string
                    // instead.
                    String sobj = null;
                    if(Framework.useSecurity){
                        sobj = (String)Framework.security.doPrivileged(
                                6, obj, null, null, null);
                    }else{
                        sobj = obj.toString();
                    }
                    return compareString(op, sobj);
                }finally{
                    if(markedThread != null){
                        PrivThManagerImpl.markCurrent0(markedThread);
                    }
                }
            }
        }catch(Throwable e){
            if(FWLog.LVL >= 2){
                FWLog.instance.warning(0L, "Error while comparing elements of the LDAP filter" , e);
            }
            return false;
        }
    }

    /**
     * Strings order by String.compareTo on the filter value, so LS passes when sobj <= value and
     * the default (GR) when sobj >= value. LS, GR and APPROX always have a value, since tokens are
     * only built for EQ.
     */
    boolean compareString(byte op, String sobj){
        switch(op){
            case EQ:
                return compareEQ(sobj);
            case LS:
                return value.compareTo(sobj) >= 0;
            case APPROX:
                // APPROX values already had their blanks removed in parseVal.
                return BundleImpl.equalsIgnoreSpace(sobj, 0, sobj.length(), value, true);
            default:
                return value.compareTo(sobj) <= 0;
        }
    }

    /**
     * Returns true on the first non-null element that matches; null elements are skipped and an
     * empty array gives false.
     */
    protected boolean compareArray(byte op, Object array){
        int len = Array.getLength(array);
        for(int i = 0; i < len; ++i){
            Object element = Array.get(array, i);
            if(element != null && compare0(element, op)) return true;
        }
        return false;
    }

    /**
     * Plain values need an exact match; with tokens the recursive matcher must return 0.
     */
    protected boolean compareEQ(String s){
        return tokens == null ? s.equals(value) : compareEQ(s, 0, tokensState, 0) == 0;
    }

    /**
     * Returns 0 for a match, 1 when the tokens fit but text remains after the last one without a
     * trailing '*' (the caller then tries a later position), and 2 for a definite failure. Bit 1
     * of tokensState lets a token start anywhere after begin.
     */
    final private int compareEQ(String s, int begin, int tokensState, int i){
        if(i == tokens.length || tokens[i] == null){
            return s.length() == begin || (tokensState & 2) != 0 ? 0 : 1;
        }
        int oldTokens = tokensState;
        int start = begin;
        for(;;){
            start = s.indexOf(tokens[i], start);
            if(start == -1) return 2;
            // Without a leading '*' the first token must start exactly at begin.
            if((tokensState & 1) == 0 && start != begin) return 2;
            begin = start + tokens[i].length();
            // After the first token is placed the bit is set, since every later token follows an
            // implied '*'.
            if((tokensState & 1) == 0) ++tokensState;
            // e.g. tokens "ab","cd" on "abxcdy": "cd" ends at 5 with 6 characters and no trailing
            // '*', giving 1; no later "cd" exists, so the result is 2.
            int cmp = compareEQ(s, begin, tokensState, i + 1);
            if(cmp != 1) return cmp;
            // Restore the state for the next attempt one position further on.
            tokensState = oldTokens;
            ++start;
        }
    }

    /**
     * Returns the index of the first character above ' '; running off the end means the filter
     * stopped early and is malformed.
     */
    private final static int removeSpaces(String filter, int i) throws InvalidSyntaxException {
        for(; i != filter.length(); ++i){
            if (filter.charAt(i) > ' ') return i;
        }
        throw new InvalidSyntaxException(MALFORMED, filter);
    }

    /**
     * parse the filter
     *
     * @param parsed the LDAPSearch to fill with the filter parsing results
     * @param filter the filter String
     * @param begin the begin of the filter
     * @param rfspaces should the spaces be removed from the begin
     */
    final static int parse(LDAPSearch parsed, String filter, int begin, boolean rfspaces) throws InvalidSyntaxException {
        // Returns the index just past this filter's closing ')'.
        if(rfspaces) begin = removeSpaces(filter, begin);
        if (filter.charAt(begin) != '('){
            throw new InvalidSyntaxException(MALFORMED, filter.substring(begin));
        }
        begin = removeSpaces(filter, begin + 1);
        switch (filter.charAt(begin)) {
        case '&':
            parsed.op = AND;
            return parseList(parsed, filter, begin + 1);
        case '|':
            parsed.op = OR;
            return parseList(parsed, filter, begin + 1);
        case '!':
            // '!' toggles not on the same node instead of creating a node, so "(!(!(a=1)))" parses
            // as plain "(a=1)"; the nested filter must then be followed by ')'.
            parsed.not = !parsed.not;
            int next = removeSpaces(filter, parse(parsed, filter, begin + 1, true));
            if(next != filter.length() && filter.charAt(next) == ')'){
                return next + 1;
            }
            throw new InvalidSyntaxException(MALFORMED, filter.substring(begin));
        case ')':
            throw new InvalidSyntaxException(EMPTY, filter.substring(begin));
        case '=':
            throw new InvalidSyntaxException(MALFORMED, filter.substring(begin));
        default:
            // A leaf: parseOp reads the attribute and operator, parseVal the value up to ')'.
            return parseVal(parsed, filter, parseOp(parsed, filter, begin));
        }
    }

    /**
     * Parses children until the closing ')' of the list and links them through next. Under a
     * bundle-tied parent each child gets parent, bi and service, and childrenCount counts it.
     */
    private final static int parseList(LDAPSearch parsed, String filter, int begin) throws InvalidSyntaxException {
        parsed.filterList = getFilter();
        parsed.filterList.inRefList = parsed.inRefList; //copy the flag from the parent
        if(parsed.bi != null){
            parsed.filterList.parent = parsed;
            parsed.filterList.bi = parsed.bi;
            parsed.filterList.service = parsed.service;
            ++parsed.childrenCount;
        }
        int next = removeSpaces(filter, parse(parsed.filterList, filter, begin, true));
        if(next == filter.length()){
            throw new InvalidSyntaxException(MALFORMED, "");
        }
        LDAPSearch list = parsed.filterList;
        while(filter.charAt(next) != ')'){
            LDAPSearch f = getFilter();
            parsed.filterList.inRefList = parsed.inRefList;
            if(parsed.bi != null){
                f.parent = parsed;
                f.bi = parsed.bi;
                f.service = parsed.service;
                ++parsed.childrenCount;
            }
            // removeSpaces already positioned next on a non-blank character, so no skipping is
            // asked for here.
            next = removeSpaces(filter, parse(f, filter, next, false));
            if(next == filter.length()){
                throw new InvalidSyntaxException(MALFORMED, "");
            }
            list.next = f;
            list = f;
        }
        return next + 1;
    }

    /**
     * Reads the attribute name up to the operator and sets op. Blanks before the operator are
     * dropped but blanks inside the name are kept: in "cn = x" end stops at 2, giving "cn".
     * Returns the index after '=' or after the two-character operator.
     */
    private final static int parseOp(LDAPSearch parsed, String filter, int begin) throws InvalidSyntaxException {
        int next = begin;
        int end = -1;
        for(;;){
            if(next == filter.length()){
                throw new InvalidSyntaxException(MALFORMED, "");
            }
            switch(filter.charAt(next)){
            case '=':
                parsed.op = EQ;
                break;
            case '<':
                if(filter.charAt(next + 1) != '='){
                    throw new InvalidSyntaxException(OPERATOR, filter.substring(next));
                }
                parsed.op = LS;
                break;
            case '>':
                if(filter.charAt(next + 1) != '='){
                    throw new InvalidSyntaxException(OPERATOR, filter.substring(next));
                }
                parsed.op = GR;
                break;
            case '~':
                if(filter.charAt(next + 1) != '='){
                    throw new InvalidSyntaxException(OPERATOR, filter.substring(next));
                }
                parsed.op = APPROX;
                break;
            case '(':
            case ')':
                throw new InvalidSyntaxException(MALFORMED, filter.substring(next));
            default:
                // end marks the first blank; a later non-blank character moves end past itself, so
                // only trailing blanks are excluded.
                if(filter.charAt(next) <= ' '){
                    end = next;
                    next = removeSpaces(filter, next);
                    continue;
                }
                ++next;
                end = next;
                continue;
            }
            break;
        }
        parsed.originAttr = filter.
            substring(begin, end == -1 ? next : end);
        if (parsed.bi != null && !parsed.service){
          // Bundle-tied names that are not service filters are interned.
          parsed.originAttr = parsed.originAttr.intern();
        }
        parsed.attribute = parsed.originAttr.toLowerCase();
        // Both names are set to string literals so the identity tests against "objectclass" in
        // parseVal and getObjectClass hold, and case-sensitive matching looks up "objectClass".
        if(parsed.attribute.equals("objectclass")){
            parsed.attribute = "objectclass";
            parsed.originAttr = "objectClass";
        }
        return next + (filter.charAt(next) == '=' ? 1 : 2);
    }

    /**
     * Reads the value up to the first unescaped ')' and returns the index past it. '*' is allowed
     * only with '=', a backslash escapes '*', '(', ')' or itself and is kept literally before any
     * other character, and blanks are dropped from '~=' values.
     */
    protected final static int parseVal(LDAPSearch parsed, String filter, int begin) throws InvalidSyntaxException {
        int next = begin;
        boolean ok = false;
        CharBuffer val = new CharBuffer(10);
        for(; next<filter.length(); ++next){
           char c = filter.charAt(next);
            switch(c){
                case ')':
                    ok = true;
                    break;
                case '(':
                    throw new InvalidSyntaxException(MALFORMED, filter.substring(next));
                case '*':
                    if(parsed.op != EQ){
                        throw new InvalidSyntaxException(BAD, filter.substring(next));
                    }
                    // A '*' at the very start sets the leading-wildcard bit; a later one closes
                    // the text read so far as a token.
                    if(begin != next){
                        addToken(parsed, val);
                    }else{
                        ++parsed.tokensState;
                    }
                    continue;
                case '\\':
                    if(next + 1 < filter.length()){
                        char nextChar = filter.charAt(next + 1);
                        if(nextChar == '*' || nextChar== ')' || nextChar == '(' || nextChar == '\\'){
                            val.append(filter.charAt(++next));
                            continue;
                        }
                    }
                default:
                    if (parsed.op == APPROX && c <= ' '){
                        continue;
                    }
                    val.append(c);
            }
            if(ok){
                break;
            }
        }
        if(!ok){
            throw new InvalidSyntaxException(MALFORMED, filter.substring(begin));
        }
        // e.g. "(a=*)" becomes PRESENT, "(a=*b)" tokens {b} with bit 1, "(a=b*)" tokens {b} with
        // bit 2, "(a=b*c)" tokens {b,c}, and "(a=)" the empty value.
        if(parsed.op == EQ){
            if(parsed.tokensState == 1 && parsed.tokens == null){
                if(val.length() != 0){
                    addToken(parsed, val);
                }else{
                    parsed.op = PRESENT;
                }
            }else if(val.length() == 0){
                if(parsed.tokens == null){
                    parsed.value = "";
                }else{
                    parsed.tokensState |= 2;
                }
            }else if(parsed.tokens != null){
                addToken(parsed, val);
            }else{
                // Identity comparison works because parseOp assigned the literal; objectclass
                // values are interned.
                parsed.value = parsed.attribute == "objectclass" ? val.toString().intern() : val.toString();
            }
        }else{
            parsed.value = parsed.attribute == "objectclass" ? val.toString().intern() : val.toString();
        }
        // Leaves of bundle-tied filters register with the service or bundle registry and with the
        // bundle's matching lazy list.
        if(parsed.bi != null){
            if(parsed.service){
                Framework.services.addFilter(parsed);
                parsed.bi.lazyFilters.addElement(parsed);
            }else{
                Framework.bundles.addFilter(parsed);
                parsed.bi.lazyMfFilters.addElement(parsed);
            }
        }
        return next + 1;
    }

    /**
     * Appends the buffered text as a token, growing the array by 5 slots when full, and empties
     * the buffer; unused slots stay null and end the scan in compareEQ.
     */
    private final static void addToken(LDAPSearch parsed, CharBuffer val){
        if(parsed.tokens == null){
            parsed.tokens = new String[5];
        }else if(parsed.tcount == parsed.tokens.length){
            String[] tmp = new String[parsed.tcount + 5];
            System.arraycopy(parsed.tokens, 0, tmp, 0, parsed.tcount);
            parsed.tokens = tmp;
        }
        parsed.tokens[parsed.tcount++] = val.toString();
        val.setLength(0);
    }
    /**
     * Counts one more matched child, or the node's own match for a leaf. An AND node is satisfied
     * once all counted children have matched, any other op on the first call. Once satisfied, a
     * root posts an event for its bundle and a child passes the count to its parent outside this
     * lock.
     */
    void incParentCount(){
        boolean incparent = false;
        synchronized(this){
          if(satisfied){
              return;
          }
          ++matchedCount;
          if(!blockstart && (satisfied = (op != AND || matchedCount >= childrenCount))){
              if(parent == null){
                 if(bi != null){
                     EventEntry ee = (EventEntry)EventEntry.pool.getObject();
                     ee.bundle = bi;
                     ee.type = 9;
                     Framework.events.addEvent(ee);
                 }
              }else{
                  incparent = true;
              }
          }
        }
        if(incparent){
            parent.incParentCount();
        }
    }

    /**
     * Clears blockstart and recomputes satisfied from the counts without notifying the parent; a
     * node with no counted children counts as satisfied after one match.
     */
    boolean checkMatched(){
        blockstart = false;
        return satisfied = ((childrenCount == 0 && matchedCount > 0) || (op == AND && matchedCount >= childrenCount) || (op == OR && matchedCount > 0));
    }

    /**
     * Returns the value of an objectclass leaf, relying on the literal stored by parseOp for the
     * identity test.
     */
    String getObjectClass(){
        return attribute == "objectclass" ? value : null;
    }

    // LDAP filter attributes
    private boolean not = false;
    /**
     * First child of a composite node; on a leaf in the shared chain it holds a chain link
     * instead.
     */
    LDAPSearch filterList;
    protected byte op;
    protected String attribute, value;
    /**
     * Attribute name as written in the filter, used for case-sensitive lookup.
     */
    String originAttr;
    //tokens for EQ operation. Note that if they are used then the value is null
    private String[] tokens;
    /**
     * Number of tokens in use; slots beyond it stay null.
     */
    private int tcount;
    //should wildcard be added at the begin/end of the tokens
    //if 1 then '*' should be added at the begin
    //if 2 then '*' should be added at the end
    private byte tokensState;
    /**
     * Cached toString() result, cleared by clear1().
     */
    private String filter;
    /**
     * Cached hash of the string form; 0 means not yet computed.
     */
    private int hash;
    /**
     * Next sibling in the parent's child list.
     */
    protected LDAPSearch next;

    /**
     * Head of the shared leaf chain; its op is set to SIMPLE so findSimple stops on it.
     */
    protected final static LDAPSearch lists = new LDAPSearch();
    /**
     * Tail of the shared leaf chain, changed only under the lists monitor.
     */
    protected static LDAPSearch listsEnd;
    protected static ObjectPool pool;

    //since LDAPSearch objects are pooled, this guards against
    //returning the same LDAPSearch to the pool two times
    private boolean alreadyReleased;
    static{
        lists.op = SIMPLE;
        listsEnd = lists;
        // The prototype passed in acts as the ObjectCreator the pool calls to make new nodes.
        pool = new ObjectPool(new LDAPSearch(), 20, 2, 0);
    }

    /**
     * Lazily cached Class objects for Object and String.
     */
    static Class objectClass;
    static Class stringClass;

    /**
     * Prefixes '(', ')', '*' and '\' with a backslash, the same set parseVal unescapes, so written
     * values parse back to the same text; a null value adds nothing.
     */
    private static final void escape(StringBuffer sb, String value){
        if(value == null) return;
        synchronized(sb){
            char ch;
            for(int i = 0, size = value.length(); i < size; ++i){
                switch(ch = value.charAt(i)){
                    case '(':
                    case ')':
                    case '*':
                    case '\\':
                        sb.append("\\").append(ch);
                        break;
                    default:
                        sb.append(ch);
                }
            }
        }
    }

    /**
     * Writes the plain value, or rebuilds wildcard text from the tokens: tokens {b,c} with both
     * bits give "*b*c*". Escaping is wanted for filter text but not for building comparison
     * objects.
     */
    private final StringBuffer val(StringBuffer buff, boolean escape){
        if(value != null){
            if(escape){
                escape(buff, value);
            }else{
                buff.append(value);
            }
        }else{
            if((tokensState & 1) != 0) buff.append('*');
            for(int i = 0; i < tcount; ++i){
                if(escape){
                    escape(buff, tokens[i]);
                }else{
                    buff.append(tokens[i]);
                }
                if(i != tcount - 1){
                    buff.append('*');
                }
            }
            if((tokensState & 2) != 0) buff.append('*');
        }
        return buff;
    }

    /**
     * Writes the canonical form with lowercased attribute names, wrapping negation as "(!(...))",
     * e.g. not with cn=x gives "(!(cn=x))"; children follow the & or | sign.
     */
    private void toString(StringBuffer buff){
        buff.append('(');
        if(not){
            buff.append('!');
            buff.append('(');
        }
        switch(op){
         case AND: buff.append('&'); break;
         case OR:  buff.append('|'); break;
         case EQ:
             buff.append(attribute);
             buff.append('=');
             val(buff, true);
             break;
         case GR:
             buff.append(attribute);buff.append('>');buff.append('=');
             escape(buff, value);
             break;
         case LS:
             buff.append(attribute);buff.append('<');buff.append('=');
             escape(buff, value);
             break;
         case APPROX:
             buff.append(attribute);buff.append('~');buff.append('=');
             escape(buff, value);
             break;
         case PRESENT:
             buff.append(attribute);buff.append('=');buff.append('*');
             break;
        }
        if((op & SIMPLE) == 0){
            for(LDAPSearch f = filterList; f != null; f = f.next){
                f.toString(buff);
            }
        }
        if(not){
            buff.append(')');
        }
        buff.append(')');
    }

    /**
     * Built once and cached, so hashCode and equals reuse it.
     */
    public String toString(){
        if(filter == null){
            StringBuffer buff = new StringBuffer(10);
            toString(buff);
            filter = buff.toString();
        }
        return filter;
    }

    /**
     * Hash of the canonical string, computed lazily.
     */
    public int hashCode(){return hash == 0 ? hash = toString().hashCode() : hash;}

    /**
     * Equal when the canonical strings match, so "(CN=x)" equals "(cn=x)", and a plain String
     * holding the same canonical text also compares equal.
     */
    public boolean equals(Object o){
        return (o == this) || (o != null && toString().equals(o.toString()));
    }

    /**
     * Looks up names as written, so "(CN=x)" only finds a key "CN"; objectclass is always looked
     * up as "objectClass".
     */
    public boolean matchCase(Dictionary props){
        return match0(props, true);
    }

    /**
     * Matches the map case-sensitively, like matchCase; entries with a null key or value count as
     * absent.
     */
    public boolean matches(Map<String, ?> map){
        Hashtable props = null;
        if(map != null){
            // Sized about twice the entry count to limit rehashing.
            props = new Hashtable(map.size() * 2 + 1);
            for(Map.Entry<String, ?> e : map.entrySet()){
                if(e.getKey() != null && e.getValue() != null){
                    props.put(e.getKey(), e.getValue());
                }
            }
        }
        return match0(props, true);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so the lazy Class caches need no checked
     * handling.
     */
    static Class classForName(String className) {
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

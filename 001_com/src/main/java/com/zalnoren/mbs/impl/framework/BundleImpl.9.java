package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * Holds a bundle's state and the parsing of its manifest package-export and bundle-requirement
 * clauses. State changes are coordinated through the synch monitor.
 */
public final class BundleImpl implements Bundle {
    
    /**
     * The bundle id, shown in the state error messages.
     */
    protected long bid;
    
    
    /**
     * Holds Bundle state constants and is tested bitwise.
     */
    int state;
    
    /**
     * the state of the bundle during start, stop, install and uninstall
     */
    protected int rstate;
    
    /**
     * the lazy activation state of the bundle
     */
    int lazyState = 0;
    
    /**
     * The count of the threads in non-resumable state
     */
    protected int blocked = 0;
    
    /**
     * Set to <code>true</code> if there is at least one thread pending notification.
     */
    protected boolean notified = true;
    
    /**
     * Object used to synchronize on notifications of state changes.
     */
    Object synch = new Object();
    
    /**
     * Status of the class-loader initialization.
     */
    boolean extractManifest = false;
    
    
    static final int mask = 3;
    
    /**
     * Set to <code>true</code> if the method uninstall has already been called on the bundle
     */
    boolean inUninstall = false;
    
    
    /****************************** MANIFEST ATTRIBUTE AND HEADER PARSING ***************************************/

    
    
    /*
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * <code>info</code> is a pointer to the end of the linked list that stores the clauses info to which the
     * next clause is to be appended.
     * <code>isR3</code> is <code>true</code> if the bundle is of manifest version &lt;= 1.
     * </br><b>Prerequisites:</b>  the next clause is for sure present in the <code>clause</code> param
     * <b>Postrequisites:</b>
     * <ul>
     * <li> Exception is thrown in case of bad header format or a bad R3 header.</li>
     * <li> Returns -1 if there are no other clauses to parse in the this header.</li>
     * <li> Returns the beginning, inclusive of the next clause in <code>clause</code> param in case there is one.
     * </ul>
     */
    @SuppressWarnings("unchecked")
    static int readExportedPackage(String clause, int begin, ExportedPackageInfo info, boolean isR3) throws BundleException {
        int end = 0;
        boolean clauseEnd = false; //becomes true at the end of the clause without directives if ',' follows
        
        // firstClause stays at the clause's first node, so attributes and directives can be
        // applied to every package of the clause. info moves to the tail as nodes are appended.
        ExportedPackageInfo firstClause = info, current = info;
        
        for(;;) {
            end = readToken(clause, begin, true, '.', false);
            //-1 - end of ManifestHeader
            //begin is within the package name
            if(end == -1) {
                // The first package of a clause fills the node passed in. Each further package of
                // the same clause gets a new node after info with the same exporter.
                if(current == null) {
                    info.next = new ExportedPackageInfo(firstClause.exporter);
                    current = info = info.next;
                }
                
                current.name = clause.substring(begin, clause.length()).intern();
                if(current.name.length() == 0) {
                    throw new BundleException("Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
            else {
                int next = removeSpaces(clause, end);

                //-1 - end of ManifestHeader
                if(next == -1) {
                    if(current == null) {
                        info.next = new ExportedPackageInfo(firstClause.exporter);
                        current = info = info.next;
                    }
                    
                    current.name = clause.substring(begin, end).intern();
                    if(current.name.length() == 0) {
                        throw new BundleException("Bad manifest header format: " + clause, 
                                BundleException.MANIFEST_ERROR);
                    }
                }
                else {
                    char c = clause.charAt(next);
                    //attributes and directives apply to all packages of the clause
                    if(c == '=' || c == ':') {
                        // current is non-null here only while no package name of this clause has
                        // been read yet. It starts as info and is reset to null after each name,
                        // so an attribute or directive before the first package name is rejected.
                        if(current != null) {
                            throw new BundleException("Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        // Bits of masks record what this clause has already defined: 1 uses, 1<<1
                        // version, 1<<2 specification-version, 1<<3 mandatory, 1<<4 include, 1<<5
                        // exclude. A second definition of any of them is an error.
                        int masks = 0;
                        VersionRange vr = new VersionRange();

                        for(;;) {
                            switch (clause.charAt(begin)) {
                            case 'b':
                                // Exports may not carry bundle-symbolic-name or bundle-version.
                                // The comparison is case-sensitive.
                                if (clause.regionMatches(false, begin, "bundle-symbolic-name", 0, 20)
                                        || clause.regionMatches(false, begin, "bundle-version", 0, 14)) {
                                    throw new BundleException("Illegal attribute! : " + clause, 
                                            BundleException.MANIFEST_ERROR);
                                }
                                begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                break;
                            case 'v':
                                if (clause.regionMatches(false, begin, "version", 0, 7)) {
                                    if ((masks & (1 << 1)) != 0) {
                                        throw new BundleException(
                                                 "Attribute or directive defined twice! : " + clause, 
                                                 BundleException.MANIFEST_ERROR);
                                    }
                                    begin = checkAttrSyntax(clause, begin + 7);
                                    begin = vr.initV(clause, begin, false);
                                    // version and specification-version may both be given only
                                    // with equal values. info is the tail node, which already
                                    // holds the version set for the whole clause.
                                    if ((masks & (1 << 2)) != 0 && !vr.v.equals(info.version)) {
                                        // The same VersionRange serves both version attributes, so
                                        // its value is cleared once copied to the packages.
                                        vr.v = null;
                                        throw new BundleException(
                                                  "Attribute or directive defined twice! : " + clause, 
                                                  BundleException.MANIFEST_ERROR);
                                    }
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.version = vr.v;
                                    }
                                    masks |= 1 << 1;
                                    vr.v = null;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 's':
                                if(clause.regionMatches(false, begin, "specification-version", 0, 21)) {
                                    if((masks & (1 << 2)) != 0) {
                                        throw new BundleException(
                                                "Attribute or directive defined twice! : " + clause, 
                                                BundleException.MANIFEST_ERROR);
                                    }
                                    
                                    begin = checkAttrSyntax(clause, begin + 21);
                                    begin = vr.initV(clause, begin, false);
                                    
                                    if((masks & (1 << 1)) != 0) {
                                        if(!vr.v.equals(info.version)) {
                                            vr.v = null;
                                            throw new BundleException(
                                                    "Attribute or directive defined twice! : " + clause, 
                                                    BundleException.MANIFEST_ERROR);
                                        }
                                    }
                                    else {
                                        for(current = firstClause; current != null; current = current.next) {
                                            current.version = vr.v;
                                        }
                                    }
                                    
                                    masks |= (1 << 2);
                                    vr.v = null;
                                }
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;

                            //directives
                            case 'u'://uses directive
                                if (clause.regionMatches(false, begin, "uses", 0, 4)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 4, isR3, masks, 1, true, '.', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.used = v;
                                    }
                                    masks |= 1;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 'i'://include directive
                                if (clause.regionMatches(false, begin, "include", 0, 7)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 7, isR3, masks, 1 << 4, true, '*', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.includes = v;
                                    }
                                    masks |= 1 << 4;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 'm'://mandatory directive
                                if (clause.regionMatches(false, begin, "mandatory", 0, 9)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 9, isR3, masks, 1 << 3, false, '@', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.mandatory = v;
                                    }
                                    masks |= 1 << 3;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 'e'://exclude directive
                                if (clause.regionMatches(false, begin, "exclude", 0, 7)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 7, isR3, masks, 1 << 5, true, '*', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.excludes = v;
                                    }
                                    masks |= 1 << 5;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            default:
                                begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                break;
                            }
                            
                            //check if header ends with ','
                            if(begin != -1 && 
                                    clause.substring(begin, clause.length()).equals(",")) {
                                throw new BundleException("Bad manifest header format: " + clause);
                            }

                            //if there are no other clauses in this header
                            if(begin == -1 || (begin = removeSpaces(clause, begin)) == -1) {
                                return -1;
                            }

                            //means either end of the clause or continue
                            switch(clause.charAt(begin)) {
                            case ';':
                                ++begin;
                                //something should follow
                                begin = removeSpaces(clause, begin);
                                if(begin == -1) {
                                    throw new BundleException(
                                            "Bad manifest header format: " + clause, 
                                            BundleException.MANIFEST_ERROR);
                                }
                                continue;
                            case ',':
                                return begin + 1;
                            default:
                                throw new BundleException("Bad manifest header format: " + clause, 
                                        BundleException.MANIFEST_ERROR);
                            }
                        }
                    }
                    
                    // ';' means another package name of the same clause follows. ',' also ends the
                    // clause, which clauseEnd records so the loop returns after this name.
                    if(c == ';' || (clauseEnd = (c == ',')) == true) {
                        if(current == null) {
                            info.next = new ExportedPackageInfo(firstClause.exporter);
                            current = info = info.next;
                        }
                        
                        current.name = clause.substring(begin, end).intern(); 
                        if(current.name.length() == 0) {
                            throw new BundleException("Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        // A separator as the very last character leaves nothing to parse, so next
                        // becomes -1 for end of header.
                        if(++next == clause.length()) {
                            next = -1;
                        }
                    }
                    else {
                        throw new BundleException("Bad manifest header format: " + clause, 
                                BundleException.MANIFEST_ERROR);
                    }
                }
                end = next;
            }
            
            // For non-R3 bundles a package name starting with "java." is refused.
            if(!isR3) {
                if(current.name.startsWith("java.", 0)) {
                    throw new BundleException("java.* package imported or exported! : " + current.name, 
                            BundleException.MANIFEST_ERROR);
                }
            }

            // Resetting current makes the next package name get a new node and allows attributes
            // to follow this one.
            current = null;
            // With clauseEnd set, end is the index just after ',', the start of the next clause.
            if(end == -1 || clauseEnd) {
                return end;
            }
            
            begin = removeSpaces(clause, end);
        }
    }
    
    
    /*
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * </br><b>Prerequisites:</b> the next clause is for sure present in the <code>clause</code> param
     * <b>Postrequisites:</b> 
     * <ul>
     * <li>Exception is thrown in case of bad header format.</li>
     * <li>Returns -1 if there are no other clauses to parse in the this header.</li>
     * <li>Returns the beginning, inclusive of the next clause in <code>clause</code> param in case there is one.</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    static int readRequires(String clause, int begin, RequireBundleInfo info) throws BundleException {
        // Bits of masks: 1 visibility, 1<<1 resolution, 1<<2 bundle-version, 1<<3
        // visibilityInclude, 1<<4 visibilityExclude.
        int masks = 0;
        int end = readToken(clause, begin, true, '.', false);
        
        // A name that runs to the end of the header is the whole clause.
        if(end == -1) {
            info.bundle_symbolic_name = clause.substring(begin).intern();
            return -1;
        }
        info.bundle_symbolic_name = clause.substring(begin, end).intern();
        //if a clause
        begin = removeSpaces(clause, end);
        //if somethingelse follows according to the specs 
        if(begin == -1) {
            return -1;
        }

        switch(clause.charAt(begin)) {
        case ',':
            begin++;
            // A ',' as the last character leaves no further clause.
            return begin == clause.length() ? -1 : begin;
        case ';': //it has attributes or directives
            //something should follow
            begin++;
            // A ';' at the very end, or followed only by spaces, is accepted as the end of the
            // header.
            if(begin == clause.length()) {
                return -1;
            }
            begin = removeSpaces(clause, begin);
            if(begin == -1) {
                return -1;
            }
            
            for(;;) {
                switch (clause.charAt(begin)) {
                case 'b':
                    if(clause.regionMatches(false, begin, "bundle-version", 0, 14)) {
                        if ((masks & 1 << 2) != 0) {
                            throw new BundleException(
                                    "Attribute or directive defined twice! : " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        begin = checkAttrSyntax(clause, begin + 14);
                        VersionRange v = new VersionRange();
                        begin = v.init(clause, begin, true);
                        info.bundle_version = v;
                        masks |= 1 << 2;
                    } 
                    else {
                        begin = readAttribute(clause, begin, null, null, info, 2);
                    }
                    break;
                case 'r':
                    if(clause.regionMatches(false, begin, "resolution", 0, 10)) {
                        if((masks & 1 << 1) != 0) {
                            throw new BundleException(
                                    "Attribute or directive defined twice! : " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        begin = checkDirectiveSyntax(clause, begin + 10);
                        // The value may be quoted, in which case the closing quote must follow the
                        // keyword directly.
                        boolean quotes = clause.charAt(begin) == '"';
                        if(quotes) {
                            begin++;
                        }
                        // Only "optional" changes info.optional. "mandatory" is accepted and
                        // leaves it as it is.
                        if(clause.regionMatches(false, begin, "optional", 0, 8)) {
                            info.optional = true;
                            begin+=8;
                        }
                        else if(clause.regionMatches(false, begin, "mandatory", 0, 9)) {
                            begin+=9;
                        }
                        else {
                            throw new BundleException(
                                    "Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        if(quotes) {
                            if(clause.charAt(begin) != '"')
                                throw new BundleException(
                                        "Bad manifest header format: " + clause, 
                                        BundleException.MANIFEST_ERROR);
                            begin++;
                        }
                        masks |= 1 << 1;
                    } 
                    else {
                        begin = readAttribute(clause, begin, null, null, info, 2);
                    }
                    break;
                case 'v':
                    // visibilityInclude and visibilityExclude are tested before visibility because
                    // regionMatches compares only a prefix. Tested the other way round, the
                    // shorter name would also match both longer directives.
                    if(clause.regionMatches(false, begin, "visibilityInclude", 0, 17)) {
                        Vector v = new Vector(3);
                        begin = readDirectiveList(clause, begin + 17, false, masks, 1 << 3, true, '.', v);
                        info.includes = v;
                        masks |= 1 << 3;
                    } 
                    else if(clause.regionMatches(false, begin, "visibilityExclude", 0, 17)) {
                        Vector v = new Vector(3);
                        begin = readDirectiveList(clause, begin + 17, false, masks, 1 << 4, true, '.', v);
                        info.excludes = v;
                        masks |= 1 << 4;
                    } 
                    else if(clause.regionMatches(false, begin, "visibility", 0, 10)) {
                        if((masks & 1) != 0) {
                            throw new BundleException(
                                    "Attribute or directive defined twice! : " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        begin = checkDirectiveSyntax(clause, begin+10);
                        boolean quotes = clause.charAt(begin) == '"';
                        if(quotes) {
                            begin++;
                        }
                        // Only "reexport" sets info.exported. "private" is accepted and leaves it
                        // unset.
                        if(clause.regionMatches(false, begin, "reexport", 0, 8)) {
                            info.exported = true;
                            begin+=8;
                        }
                        else if(clause.regionMatches(false, begin, "private", 0, 7)) {
                            begin+=7;
                        }
                        else {
                            throw new BundleException(
                                    "Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        if(quotes) {
                            if(clause.charAt(begin) != '"') {
                                throw new BundleException(
                                        "Bad manifest header format: " + clause, 
                                        BundleException.MANIFEST_ERROR);
                            }
                            begin++;
                        }
                        masks |= 1;
                    } 
                    else {
                        begin = readAttribute(clause, begin, null, null, info, 2);
                    }
                    break;
                default:
                    begin = readAttribute(clause, begin, null, null, info, 2);
                    break;
                }
                
                //check if header ends with ','
                if(begin != -1 && 
                        clause.substring(begin, clause.length()).equals(",")) {
                    throw new BundleException("Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
                
                //if there are no other clauses in this header
                if(begin == -1 || (begin = removeSpaces(clause, begin)) == -1) {
                    return -1;
                }
                
                //means either end of the clause or continue
                switch(clause.charAt(begin)) {
                case ';':
                    begin++;
                    begin = removeSpaces(clause, begin);
                    //something should follow
                    if(begin == -1) {
                        throw new BundleException(
                                "Bad manifest header format: " + clause, 
                                BundleException.MANIFEST_ERROR);
                    }
                    continue;
                case ',':
                    return begin + 1;
                default:
                    throw new BundleException(
                            "Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
        default:
            throw new BundleException("Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
    }
    
    
    /**
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * </br><b>Prerequisites:</b> the '=' (attribute-value assignment) is next in the <code>clause</code> param
     * <b>Postrequisites:</b> 
     * <ul>
     * <li>Exception is thrown in case of bad header syntax.</li>
     * <li>Return index not equal to -1 in the <code>clause</code> parameter in case of success.</li>
     * </ul>
     */
    static int checkAttrSyntax(String clause, int begin) throws BundleException {
        // Skips spaces, then requires '=' followed by a non-space character, and returns the index
        // of the value. Example: for "version = 1.0" called with 7, '=' is found at 8 and 10 is
        // returned.
        begin = removeSpaces(clause, begin);
        if(begin == -1 || begin + 1 >= clause.length() || clause.charAt(begin) != '=' || 
              (begin = removeSpaces(clause, begin + 1)) == -1) {
            throw new BundleException(
                    "Bad manifest header format:  pos: " + begin + " : " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        return begin;
    }
    
    /**
     * Same as checkAttrSyntax for ':=', whose two characters must be adjacent. A value must
     * follow.
     */
    static int checkDirectiveSyntax(String clause, int begin) throws BundleException {
        begin = removeSpaces(clause, begin);
        if(begin == -1 || begin + 2 >= clause.length() || clause.charAt(begin) != ':' || clause.charAt(begin + 1) != '=' || 
              (begin = removeSpaces(clause, begin + 2)) == -1) {
            throw new BundleException(
                    "Bad manifest header format:  pos: " + 
                    begin + " : " + clause, BundleException.MANIFEST_ERROR);
        }
        return begin;
    }
    
    
    /**
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * </br><b>Prerequisites:</b> the ':=' (directive assignment) is next in the <code>clause</code> param
     * <b>Postrequisites:</b> 
     * <ul>
     * <li>Exception is thrown in case of bad header syntax.</li>
     * <li>Returns the end of the directive clause in <code>clause</code> param.</li>
     * </ul>
     */
    static int readDirectiveList(String clause, int begin, boolean isR3, int masks, int mask, 
                                                  boolean qualified, char optional_char, Vector moreValues) 
                                                                              throws BundleException {
        // Directives are R4 syntax and are refused in R3 bundles.
        if(isR3) {
            throw new BundleException(
                    "R4 syntax used in R3 bundle! : " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        
        // mask is this directive's bit in the caller's masks, so a repeated directive is rejected.
        if((masks & mask) != 0) {
            throw new BundleException("Attribute or directive defined twice! : " + 
                    clause);
        }
        
        begin = checkDirectiveSyntax(clause, begin);
        boolean quotes = clause.charAt(begin) == '"';
        
        int end;
        
        // Quoted form: values separated by ',' up to the closing '"'. The returned index is just
        // past that quote, and the header may not end inside the list.
        if(quotes) { //a quoted, comma separated list of values
            begin = removeSpaces(clause, begin + 1);
            if(begin == -1) {
                throw new BundleException(
                        "Bad manifest header format:  pos: " + begin + 
                        " : " + clause, BundleException.MANIFEST_ERROR);
            }
            for (;;) {
                // With qualified set, optional_char ('.' for package names, '*' for include and
                // exclude) may appear inside a value.
                end = readToken(clause, begin, qualified, optional_char, false);
                if (end == -1) {
                    throw new BundleException(
                            "Bad manifest header format:  end: " + end + " : " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
                
                moreValues.addElement(clause.substring(begin, end).intern());
                begin = removeSpaces(clause, end);

                if (begin == -1) {
                    throw new BundleException(
                            "Bad manifest header format:  pos: " + begin + " : " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
                //means either end of the clause or continue
                switch(clause.charAt(begin)) { 
                case '"':
                    return begin + 1;
                case ',':
                    begin = removeSpaces(clause, begin + 1);
                    if(begin == -1) {
                        throw new BundleException(
                                "Bad manifest header format:  pos: " 
                                + begin + " : " + clause, BundleException.MANIFEST_ERROR);
                    }
                    break;
                default:
                    throw new BundleException(
                            "Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
        }
        else {
            // An unquoted directive holds a single value. -1 means that value ran to the end of
            // the header.
            end = readToken(clause, begin, qualified, optional_char, false);
            if(end == -1) {
                moreValues.addElement(clause.substring(begin).intern());
                return -1;
            }
            else {
                moreValues.addElement(clause.substring(begin, end).intern());
                return quotes ? end + 1 : end;
            }
        }
    }
    
    
    /**
     * Reads a token made of letters, digits, '_', '-' and, if <code>qualified</code> is set,
     * <code>optional_char</code>. With <code>quotes</code> set, reads up to and including the
     * closing '"' and throws an exception if there is none.
     * <b>Postrequisites:</b>
     * <ul>
     * <li>Returns the exclusive end of the token, or -1 if the end of the header has been reached.</li>
     * </ul>
     */
    static int readToken(String clause, int begin, boolean qualified, char optional_char, boolean quotes) throws BundleException {
        // begin must be a valid index, since charAt is read before any length check.
        char c = '\0';
        int len = clause.length();
        
        if(quotes) {
            // The first '"' closes the value; there is no escaping. Example: for "ab" scanned from
            // index 1, the quote at 3 gives 4, which equals the length, so -1 is returned.
            while( (c = clause.charAt(begin)) != '"') {
                if(++begin == len) {
                    throw new BundleException(
                            "Bad manifest header format:  pos: " + begin + 
                            " : " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
            begin++;
            return begin == clause.length() ? -1 : begin;
        }
        else {
            while( (((c = clause.charAt(begin)) >= 'a') && (c <= 'z')) || 
                    ((c >= 'A') && (c <= 'Z')) || 
                    ((c >= '0') && (c <= '9')) || 
                    (c == '_') || (c == '-') || 
                    (qualified && c == optional_char)
            ) {
                begin++;
                if(begin == len) 
                    return -1;
            }
            return begin;
        }
    }
    
    
    /*
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * <code>type</code> is 0 for an import, 1 for an export and 2 for a require bundle clause.
     * </br><b>Prerequisites:</b> the '=' (attribute-value assignment) is next in the <code>clause</code> param
     * <b>Postrequisites:</b>
     * <ul>
     * <li>Exception is thrown in case of bad header syntax.</li>
     * <li>Returns  the end inclusive of the clause or -1 is end of the manifest header has been reached.</li>
     * </ul>
     */
    static int readAttribute(String clause, int begin, UnresolvedImportInfo imp, 
                                    ExportedPackageInfo exp, RequireBundleInfo req, int type) 
                                                    throws BundleException {
        // An attribute name may not contain '.'. A name that runs to the end of the header is an
        // error.
        int end = readToken(clause, begin, false, '@', false);
        if(end == -1) {
            throw new BundleException(
                    "Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
            
        String name = clause.substring(begin, end).intern();
        Hashtable atts = null;
        
        // type picks the attribute table: 0 import, 1 export, 2 require.
        switch(type) {
        case 0: atts = imp.attributes; break;
        case 1: atts = exp.attributes; break;
        case 2: atts = req.attributes; break;
        }
        
        // Repeated attribute names are refused. Before the first attribute there is no table and
        // nothing to compare.
        if(atts != null && atts.get(name) != null) {
            throw new BundleException(
                    "Attribute or directive defined twice! : " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        

        begin = removeSpaces(clause, end);
        if(begin == -1) {
            throw new BundleException(
                    "Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        
        char c = clause.charAt(begin);
        
        // Directives the caller does not recognise are read over here. Their value is not stored.
        if(c == ':') { //it is attribute type directive which value can be only a token
            begin++;
            if(begin == clause.length()) {
                throw new BundleException(
                        "Bad manifest header format: " + clause, 
                        BundleException.MANIFEST_ERROR);
            }
            if(clause.charAt(begin) != '=') {
                throw new BundleException(
                        "Bad manifest header format: " + clause, 
                        BundleException.MANIFEST_ERROR);
            }
            // If the header ends right after ':=', -1 is returned.
            begin++;
            if(begin == clause.length()) {
                return -1;
            }
            begin = removeSpaces(clause, begin);
            if(begin == -1) {
                return -1;
            }
            boolean quotes = false;
            if(clause.charAt(begin) == '"') {
                quotes = true;
                begin++;
                if(begin == clause.length()) {
                    return -1;
                }
            }
            return readToken(clause, begin, false, '@', quotes);
        }
        
        if(c != '=') {
            throw new BundleException("Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        begin = removeSpaces(clause, begin + 1);

        //begin is set now at the value of the attribute
        boolean quotes = false;
        //if it has a quoted value
        if(quotes = clause.charAt(begin) == '"') {
            begin++;
            if(begin == clause.length()) {
                throw new BundleException("Bad manifest header format: " + 
                        clause, 
                        BundleException.MANIFEST_ERROR);
            }
        }
        
        //all attrs may have a raw value
        end = readToken(clause, begin, false, '@', quotes);
        // The first attribute creates one table shared by the given node and every node after it.
        // This way all packages of an import or export clause see the same attributes.
        if(atts == null) {
            atts = new Hashtable(5);
            switch(type) {
            case 0: imp.attributes = atts; 
                    while(imp.next != null) {
                        imp.next.attributes = atts; imp = imp.next;
                    }
                    break;
            case 1: exp.attributes = atts; 
                    while(exp.next != null) {
                        exp.next.attributes = atts; exp = exp.next;
                    }
                    break;
            case 2: req.attributes = atts; break;
            }
        }
        // The closing quote is dropped from the stored value. Example: for foo="bar", the value
        // starts at 5, the quote at 8 ends the header, and "bar" = substring(5, 8) is stored.
        if(end == -1) {
            atts.put(name, clause.substring(begin, quotes ? clause.length() - 1 : clause.length()));
            return -1;
        }
        else {
            // end is just past the closing quote, so end - 1 excludes it. For foo="bar";x, end is
            // 9 and "bar" is stored.
            atts.put(name, clause.substring(begin, quotes ? end - 1 : end));
            return end;
        }
    }
    
    
    /****************************************** CHANGING BUNDLE STATE **************************************/


    /**
     * Waits until no state change of the bundle is in progress and, if
     * <code>throwExcIfBlocked</code> is set, until no thread is blocked.
     * If <code>throwExcIfUninstalled</code> is set, an <code>IllegalStateException</code>
     * is thrown when the bundle is uninstalled.
     */
    void waitForStateChange(boolean throwExcIfUninstalled, boolean throwExcIfBlocked) {
        // The caller must hold the monitor of synch, since synch.wait() is called.
        if(throwExcIfUninstalled) {
            if((state & Bundle.UNINSTALLED) != 0) {
                throw new IllegalStateException(
                        NLS.fmt("Bundle with id {0} is in {1} state!", 
                                Long.toString(bid), formatBundleState(this)));
            }
        }
        
        // Bit 0x40 of rstate marks a state change in progress. The condition is rechecked after
        // every wake-up because notifyAll wakes all waiters.
        while((rstate & 0x40) != 0 || (throwExcIfBlocked && blocked > 0)) {
            try {
                // Clearing notified tells notify0 that a thread is waiting and needs a notifyAll.
                notified = false;
                synch.wait();
            } catch (Throwable e) {
                if(FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, 
                            "Error while waiting!", 
                            e);
                }
            }
        }
        
        // Checked again because the bundle may have been uninstalled during the wait.
        if(throwExcIfUninstalled) {
            if((state & Bundle.UNINSTALLED) != 0) {
                throw new IllegalStateException(
                        NLS.fmt("Bundle with id {0} is in {1} state!", 
                                Long.toString(bid), formatBundleState(this)));
            }
        }
    }
    
    protected void notify0() {
        synchronized(synch) {
            //first change the state and only then notify the waiting threads
            rstate = state;
            // notifyAll is skipped when no waiter has cleared notified since the last
            // notification.
            if(!notified) {
                notified = true;
                synch.notifyAll();
            }
        }
    }
    
    /**
     * One-shot flag: returns true once per setting of extractManifest, then false until it is set
     * again.
     */
    boolean getExtractManifest() {
        if(extractManifest) {
            extractManifest = false;
            return true;
        }
        return false;
    }
    
    /**
     * @return the lazy state, with state 4 reported as 0
     */
    int getLazyState() {
        return lazyState == 4 ? 0 : lazyState;
    }
    
    void unregisterLazyServices() {
        removeServiceFilters();
        removeMfFilters();
        // While uninstall is in progress, freeResources is not called here.
        if(!inUninstall) { 
            freeResources(true);
        }
    }
    
}

package com.sun.oz.util;

import java.util.StringTokenizer;

/**
 * This class is used to parse lines and extract
 * tokens from them.
 */
public final class LineParser {

    String currentLine = null;
    String currentSeparator = " ";

    public void setLine( String newLine ) {
        currentLine = newLine;
    }

    public void setSeparator( String newSeparator ) {
        currentSeparator = newSeparator;
    }

    //return true if the token is contained in the line
    public boolean hasToken( String line, String token ) {
        boolean contains = false;
        // Plain substring test that ignores the separator: "12-3" is found in "A:112-34,".
        if ( line.indexOf( token ) > -1 ) {
            contains = true;
        }
        return contains;
    }

    public boolean hasToken( String token ) {
        return hasToken( currentLine, token );
    }


    public String getTokenSuffix( String line, String tkn ) throws StringIndexOutOfBoundsException {
        StringTokenizer st = null;
        String aToken = "";
        // Returns the text after the first occurrence of tkn up to the next separator character,
        // or "" when nothing follows. Throws when tkn is absent. Example: "Patch: 123456-02
        // Obsoletes:" with "Patch: 123456-" gives "02".
        int tknPos = line.indexOf( tkn );
        int prfxPos = tknPos + tkn.length();
        if ( tknPos > -1 ) {
            //the token is contained in the line
            //invoke a string tokenizer on the string starting from the end of the
            //token till the next separator. this is the suffix ;
            String aLine = line.substring( prfxPos );
            st = new StringTokenizer( aLine, currentSeparator );
            if ( st.hasMoreTokens() ) {
                aToken = st.nextToken(); //this is the token
            }
            return aToken;
        } else {
            throw new StringIndexOutOfBoundsException( "token not found" );
        }
    }

    public String getTokenSuffix( String line ) {
        return getTokenSuffix( currentLine, line );
    }

    public String getTokenPrefix( String line,
                                  String tkn ) throws StringIndexOutOfBoundsException {
        String aToken = null;
        // Returns the last separator-delimited token before the first occurrence of tkn, or null
        // when only separators precede it. An empty tkn searches the whole line. A tkn as long as
        // the line counts as not found. Example: "123456-02" with "-" gives "123456".
        int tknLen = tkn.length();
        int stopPos = 0;

        if ( tknLen == 0 ) {
            stopPos = line.length();
        } else if ( tknLen == line.length() ) {
            throw new StringIndexOutOfBoundsException( "token not found" );
        } else {
            stopPos = line.indexOf( tkn );
        }
        if ( stopPos > -1 ) {
            String aLine = line.substring( 0, stopPos );
            StringTokenizer st = new StringTokenizer( aLine, currentSeparator );
            while ( st.hasMoreTokens() ) {
                aToken = st.nextToken();
            }
            return aToken;
        } else {
            throw new StringIndexOutOfBoundsException( "token not found" );
        }
    }

    public String getTokenPrefix( String line ) {
        return getTokenPrefix( currentLine, line );
    }


    /** getTokenNumberFromLeft
        return the nth token from left.
        The leftmost token is number 0

    */

    public String getTokenNumberFromLeft( String line, int aNumber ) throws StringIndexOutOfBoundsException {
        String tokenNumber = null;
        StringTokenizer topOfHeap = new StringTokenizer( line, currentSeparator );
        // aNumber counts from 0; out-of-range values throw. Example: "a b c" with 1 gives "b".
        if ( ( aNumber >= 0 ) && ( topOfHeap.countTokens() > aNumber ) ) {
            for ( int index = aNumber; index >= 0 ; index-- ) {
                tokenNumber = topOfHeap.nextToken();
            }
            return tokenNumber;
        } else {
            throw new StringIndexOutOfBoundsException( "token not found" );
        }
    }

    public String getTokenNumberFromLeft( int aNumber ) {
        return getTokenNumberFromLeft( currentLine, aNumber );
    }

    /** getTokenNumberFromRight
        return the nth token from right.
        The rightmost token is number 0
    */


    public String getTokenNumberFromRight( String line,
                                           int aNumber ) throws StringIndexOutOfBoundsException {
        String tokenNumber = null;
        StringTokenizer topOfHeap = new StringTokenizer( line, currentSeparator );
        int theTokens = topOfHeap.countTokens();
        if ( ( aNumber >= 0 ) && ( theTokens > aNumber ) ) {
            // Converts to a count from the left: 3 tokens and aNumber 0 read three tokens and
            // return "c".
            theTokens = theTokens - aNumber - 1;
            for ( int index = theTokens; index >= 0 ; index-- ) {
                tokenNumber = topOfHeap.nextToken();
            }
            return tokenNumber;
        } else {
            throw new StringIndexOutOfBoundsException( "token not found" );
        }
    }

    public String getTokenNumberFromRight( int aNumber ) throws StringIndexOutOfBoundsException {
        return getTokenNumberFromRight( currentLine, aNumber );
    }

    public String getTokenBetween( String line,
        String tkn1, String tkn2 ) throws StringIndexOutOfBoundsException {
        int token1erasurePos = 0;
        int token1Pos = 0;
        int startBtweenTokenPos = 0;
        int endBtweenTokenPos = 0;

        if ( tkn1.equals( "" ) ) {
            token1Pos = 0;
            token1erasurePos = 0;
        } else {
            token1Pos = line.indexOf( tkn1 );
            token1erasurePos = token1Pos + tkn1.length();
        }

        if ( tkn2.equals( "" ) ) {
            endBtweenTokenPos = line.length();
        } else {
            // tkn2 is searched only after the end of tkn1. Example: "x = value;" with "=" and ";"
            // gives "value" after trimming.
            endBtweenTokenPos = line.indexOf( tkn2, token1erasurePos );
        }

        startBtweenTokenPos = token1erasurePos;

        // if both the tokens were found in the line,
        // return only the substring delimitted by these tokens

        // if token1 is empty string, then start from the
        // beginning of the line with a position 0.
        // if token2 is an empty string then search
        // till the end of line from token1 position

        if ( token1Pos > -1 ) {
            if ( endBtweenTokenPos > -1 ) {
                if ( endBtweenTokenPos >= startBtweenTokenPos ) {
                    String trimmedAndCompressedLine =
                        line.substring( startBtweenTokenPos,
                            endBtweenTokenPos );
                    return trimmedAndCompressedLine.trim();
                } else {
                    throw new StringIndexOutOfBoundsException( "Nothing between the indicated tokens" );
                }
            } else {
                throw new StringIndexOutOfBoundsException( "token2 not found" );
            }
        } else {
            throw new StringIndexOutOfBoundsException( "token1 not found" );
        }
    }

    public String getTokenBetween( String token1, String token2 ) {
        return getTokenBetween( currentLine, token1, token2 );
    }

}

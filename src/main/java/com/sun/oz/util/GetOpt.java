package com.sun.oz.util;

/**
 * Parses single-letter options in argv order until the first argument that is shorter than two
 * characters or does not start with '-'.
 */
public class GetOpt {

    private int optind=0;
    private String optarg;
    private String[] argv;
    private int argc = 0;
    private String optionString;
    static int MINUS_POSITION=0;
    static int OPTION_POSITION=1;
    static int AFTER_OPTION_POSITION=2;
    private static final String sccs_id = "1.1";
    
    
    /**
     * Constructor: it takes argv, the list of all input arguments, and 
     * optionString the options that are allowed and if they are optionally
     * and/or mandatorily followed by arguments.
     * 
     * For example
     * if the options -d and -e, -f are the options, vith -d option
     * meandled by the argument, then the option String can be any one of 
     * the following
     * "d:ef" or "d;ef"or "def:" or "de:f:" or "deof".
     * where the colon(:) specifies that the option must be followed by an argument. 
     * semicolon(;) specifies that the option can be followed by an argument
     *  if no colon(:) or semicolon(;) is present, then the option cannot 
     * be followed by any argument 
     * @param anArgv
     * One can then call getNextOption() over and over again to get he next character
     * option, and if it needs an argument then can access thsi optionArg using
     * optArg = getOptionArg(), and when the next option is retrieved, the previous Arg
     * is nullified. 
     * @param anOptStr
     */
    public GetOpt(String[] anArgv, String anOptStr){
        argv = anArgv;
        optionString = anOptStr;
        argc = argv.length;
    }
    
    /**
     * returns the next valid option
     * 
     * Whhen no next valid option is found, it returns -1
     * when an invalid option is encountered the IllegalArgumentException
     * is thrown to indicate that an illegal option is encountered
     * and the next getOption call will return the next option 
     * if it exists or -1
     * @return
     * @throws IllegalArgumentException
     */
    public int getNextOption() throws IllegalArgumentException{
        // Cleared on every call, so getOptionArg only reflects the latest option.
        optarg=null;
        // Returns -1 without advancing; optind then indexes the first operand.
        if ((optind < argc) 
                && (argv[optind].length() >=2 )
                && (argv[optind].charAt(MINUS_POSITION) == '-')){
            // Only the second character is the option, so flags cannot be grouped. Example with
            // "d:ef": "-dfoo" yields 'd' with "foo", while "-ef" throws because 'e' takes no
            // argument.
            char th_option=argv[optind].charAt(OPTION_POSITION);
            if (!isValidOption(th_option)){
                //need to advance the counter outofthis char
                optind ++;
                throw (new IllegalArgumentException ("Illegal Option -- "+th_option));
            }
            if(isOptionArgAllowedByOption(th_option)){
                if (argv[optind].length() != 2){
                    optarg=argv[optind].substring(AFTER_OPTION_POSITION);
                    optind++;
                }else{
                    //Raise an exception if optargMand
                    //need to see if the next parameter is an option
                    if ((optind+1) >= argc){
                        optind++;
                        if ( isOptionArgMandatoryByOption (th_option)){
                            throw (new IllegalArgumentException ("Option requires an argument:"+th_option));
                        }else{
                            //Optional and no arg provided
                        }
                    }else{
                        // The next argument becomes the value unless it starts with '-' and names
                        // a valid option. With "d:ef", "-d -e" throws for 'd' with optind past
                        // "-d", while "-d -x", "-d -" and "-d ''" take "-x", "-" and "" as the
                        // value.
                        if ((argv[optind+1].length() >= 2)
                                && (argv[optind+1].charAt(MINUS_POSITION) =='-') 
                                && isValidOption(argv[optind+1].charAt(OPTION_POSITION))){
                            //The next parameter is a valid option
                            optind++;
                            if ( isOptionArgMandatoryByOption (th_option)){
                                throw (new IllegalArgumentException("Option -- "+th_option+" requires an argument"));
                            }else {
                                //Optional and no Arg provided
                            }
                        }else{
                            //Next one is not a valid option, assign it to the current option
                            optind++;
                            optarg=argv[optind];
                            optind++;
                        }
                    }
                }
            }else {
                //Option does not have any argument
                if (argv[optind].length() != 2){
                    //argOption is provided it so cannot be assumed to be some 'other' option
                    optind++;
                    throw (new IllegalArgumentException("Option -- "+th_option+" does not take an argument"));
                }else{
                    //No arg for c in -c
                    optind++;
                }
            }
            return th_option;
        }else {
            return -1;
        }
        
    }
    
    /**
     * gets the current option Argument, the current one 
     * has been got by the most recent call to getNextOption
     * @return
     */
    public String getOptionArg(){
        return optarg;
    }
    
    /**
     * checks if the aChar option is a valid character
     * in the input option String
     * @param aChar
     * @return
     */
    private boolean isValidOption(char aChar){
        // ':' marks an argument in optionString and is never an option itself.
        if ((aChar != ':')&&(optionString.indexOf(aChar)!= -1)){
            return true;
        }
        return false;
    }
    
    /**
     * checks if the character option c is followed by a
     * mandatory argument
     * @param c
     * @return
     */
    private boolean isOptionArgMandatoryByOption(char c){
        //check if the options is followed by colon
        if (isValidOption(c)){
            // Only the first occurrence of the character in optionString decides.
            if ((optionString.length() > (optionString.indexOf(c)+1))
                && (optionString.charAt(optionString.indexOf(c)+1) == ':')){
                //arg is mandatory: some characters follow the option and they are colon
                return true;
            }else{
                //either nothing follows the option char
                //or the next character is not a colon - arg is not mandatory
                return false;
            }
        }else{
            //Invalid option: is irrelevant
            return false;
        }
        
    }
    
    /**
     * checks if the aChar option is followed 
     * by an argument, It may be optional or 
     * mandatory
     * @param c
     * @return 
     */
    private boolean isOptionArgAllowedByOption(char c){
        //check if the options is followed by colon
        if (isValidOption(c)){
            //to see if option string has colon or semi-colon
            if ((optionString.length() > (optionString.indexOf(c)+1))
               && ((optionString.charAt(optionString.indexOf(c)+1) == ':')
               || (optionString.charAt(optionString.indexOf(c)+1) == ';'))){
                //Always return true irrespective of whether it is mandatory or just
                //optional
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
        
    }
    
    /**
     * returns the next option index in the argv array
     * after the most recent getOptions call. Useful
     * when the program wants to access the indices after
     * the options (actually beginning from the index after 
     * the current or most recent option)
     * 
     * e.g after the command line
     * java -cvs -m bad apple orange is processed by calling
     * getNextOption as many times as possible
     * the getNextOptionIndex returns the index corresponding to
     * "apple"
     * @return
     */
    public int getNextOptionIndex(){
        return optind;
    }

    /**  
     * main method to test the class  
     *    
     */
    public static void main(String[] args)
    {
        // options for the cmd line
        GetOpt getOpt =new GetOpt(args, "abc;d:ef");
    	try{
    	    int th_option;
    	    while ((th_option=getOpt.getNextOption()) != -1){
    	        switch (th_option){
                case 'a':
                case 'b':
                case 'c':  
                case 'd':  
                case 'e':  
                case 'f':  
                    System.out.println ((char)th_option+" happened with optarg:"+getOpt.getOptionArg()+":"+getOpt.getNextOptionIndex());
                    break;
                default:
                    System.out.println ("How did this happen");
                    break;
                }
    	    }
    	}catch(Exception ex){
    	    System.out.println("optind:"+getOpt.getNextOptionIndex());
    	    ex.printStackTrace();
    	}
    }
    
    // return the VCS version as the class version
    public String getClassVersion() {
        return(sccs_id);
    }

}

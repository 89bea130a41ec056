/*
 * Builds request URLs as plain text by joining a base URL and an action name, optionally followed
 * by a query string built from two parallel lists of names and values.
 */
package api;

import java.util.List;

public class TBapi {
    public String returnTBapi(String url,String actionname) {
        StringBuffer strbuffer = new StringBuffer();

        strbuffer.append(url);
        strbuffer.append(actionname);
        // 拼接
        return  strbuffer.toString();
    }

    /**
     * Pairs listpar[i] with listvalue[i], so listvalue must be at least as long as listpar.
     * Nothing is URL-encoded, and null entries print as null. Example: base/, act, [a,b] and [1,2]
     * give base/act?a=1&b=2, while empty lists give base/act?.
     */
    public String returnTBapi(String url,String actionname,List listpar ,List listvalue) {
        StringBuffer strbuffer = new StringBuffer();
        strbuffer.append(url);
        strbuffer.append(actionname);
        strbuffer.append("?");
        for(int i = 0; i < listpar.size(); i++) {
            if(i == 0) {
                String par = null;
                String val = null;
                if(listpar.get(i) != null) {
                   par = listpar.get(i).toString();
                }
                if(listvalue.get(i) != null) {
                    val = listvalue.get(i).toString();
                }
                strbuffer.append(par);
                strbuffer.append("=");
                strbuffer.append(val);
                // 拼接
            } else {
                String par = String.valueOf(listpar.get(i));
                String val = String.valueOf(listvalue.get(i));
                strbuffer.append("&");
                strbuffer.append(par);
                strbuffer.append("=");
                strbuffer.append(val);
                // 拼接
            }
        }
        // 拼接
        return  strbuffer.toString();
    }


}

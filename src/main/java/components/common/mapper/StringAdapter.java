/*
 * JAXB adapter that writes null, empty or strings whose first byte in the platform default charset
 * is 0 to 31 as empty text; reading returns text unchanged.
 */
package components.common.mapper;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringAdapter extends XmlAdapter<String, String> {

    @Override
    public String marshal(String value) throws Exception {
        if(value == null)
            return "";
        else if(value.getBytes().length == 0)
            return "";
        else if (value.getBytes()[0] >= 0 && value.getBytes()[0] <= 31)
            return "";
        else
            return value;
    }


    @Override
    public String unmarshal(String value) throws Exception {
        return value;
    }
}

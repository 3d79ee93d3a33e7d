/*
 * Found record whose card fields are set directly while its data fields arrive nested in data and
 * are flattened by setFromData. That method must run after data is set; it copies scalars and
 * array references from data to the top-level fields and keeps just the first element of vak_code
 * and url. Snippet, dataItems and docItem are non-static inner classes, so creating one of them
 * needs an enclosing FindedRecord.
 */
package ru.ixleno.eRSL.models;

public class FindedRecord {
    public String card;
    public String cardAuthor;
    public String cardEdition;
    public String cardHeading;
    public String cardTitle;
    public String cardImprint;
    public String cardLocation[];
    public String cardNote[];
    public String cardResponsibility;
    public String cardSeries;
    public String cardContents[];
    public String cardISBN;
    public String cardISSN;
    public String cardVol;
    public String cardPhysical;
    //free fields
    public String mainInfo;
    public String authorInfo;
    public String cardUrl;
    public String id;
    public String docStorageId;
    public String[] collection;
    public String[] bbk;
    public String doctype;
    public String[] lang;
    public String vak_code;

    /**
     * Read only by setFromData; the flattened top-level fields stay at their defaults until that
     * method runs.
     */
    public dataItems data;

    public String catalog;
    public String[] db;
    public Integer disserID;
    public Integer upRecID;
    public Integer permission;
    public Integer autorefID;
    public docItem[] docItem;
    public float score;
    public String fdate;
    public String pubyear;
    public String insdate;
    public Snippet[] snippets;
    public String otherInfo;
    public int hitId;
    public boolean hasContact;
    public boolean hasDownRecords;
    public boolean hasRsl60Items;
    public boolean hasLicense;
    public boolean hasFile;
    public boolean hasF880;
    /**
     * setFromData does not touch this flag, so it stays false unless other code sets it.
     */
    public boolean isInFavorites;  //вычисляемое поле - находится ли данная запись в Избранном

    /**
     * Requires data, data.vak_code and data.url to be non-null, since each is dereferenced with no
     * check.
     */
    public void setFromData() {
        insdate = data.insdate;
        fdate = data.fdate;
        pubyear = data.pubyear;
        disserID = data.disserID;
        autorefID = data.autorefID;
        upRecID = data.upRecID;
        hasDownRecords = data.hasDownRecords;
        hasRsl60Items = data.hasRsl60Items;
        doctype = data.doctype;
        hasContact = data.hasContact;
        hasLicense = data.hasLicense;
        permission = data.permission;
        hasFile = data.hasFile;
        hasF880 = data.hasF880;
        // Arrays are shared, not copied, so a change made through data's arrays also shows in this
        // record.
        collection = data.collection;
        db = data.db;
        docItem = data.docItem;
        bbk = data.bbk;
        lang = data.lang;
        // Only the first code is kept, e.g. vak_code {"a", "b"} gives "a"; an empty array leaves
        // vak_code as it was.
        if (data.vak_code.length > 0)
            vak_code = data.vak_code[0];
        // An empty url array leaves cardUrl as it was, null unless set elsewhere.
        if (data.url.length > 0)
            cardUrl = data.url[0];
    }

    public void setDocStorageId(String dsi) {
        docStorageId = dsi;
    }

    /**
     * Page reference and matched text fragment for one hit inside the record.
     */
    public class Snippet {
        public String page;
        public String fragment;
    }

    public class dataItems {
        public String url[];
        public Integer disserID;
        public Integer autorefID;
        public Integer upRecID;
        public Integer permission;
        public String fdate;
        public String insdate;
        public String pubyear;
        public String doctype;
        public String collection[];
        public String[] db;
        public boolean hasContact;
        public boolean hasDownRecords;
        public boolean hasRsl60Items;
        public boolean hasLicense;
        public boolean hasFile;
        public boolean hasF880;
        public docItem[] docItem;
        public String bbk[];
        public String lang[];
        public String vak_code[];
    }

    public class docItem {
        public String storCode;
        public String fundStr;
        public String org;
        public Integer funID;
        public Integer orderType;
        public long okato;
    }
}

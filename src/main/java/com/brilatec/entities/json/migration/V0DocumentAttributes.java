/*
 * Holds the attribute keys used inside the "attributes" object of version-0 document entries. Each
 * key is a fixed identifier string rather than a readable name, so the constant names are the only
 * way to tell the fields apart.
 */
package com.brilatec.entities.json.migration;

/**
 * Update0To1.parseAttributes reads eight of these keys: DESCRIPTION_ID, PAGES_ID, LANGUAGE_ID,
 * TITLE_ID, AUTHOR_ID, PUBLISHER_ID, ISBND_ID and YEAR_ID. Changing any of their values stops old
 * caches from yielding that field.
 */
public final class V0DocumentAttributes {

	public static final String SUBTITLE_ID = "a95ae1a4-23d6-4f99-a306-4c64c0d8b1ea";
	/**
	 * Update0To1 reads this key as the document's ISBN, copied as a plain string.
	 */
	public static final String ISBND_ID = "86bd46fb-33b9-44e7-8887-c083d8f73699";
	public static final String ANNOUNCEMENT_ID = "e1675548-0e27-411d-be59-1a9b00e34290";
	public static final String AUDIOID = "3e098a6e-9fc0-44fd-b28f-56a66a25869a";
	public static final String AVAILABLE_AS_PDFMOBILEID = "08e63728-7013-416e-9ab0-6d6a31a06300";
	public static final String AVAILABLE_AS_PDFID = "223eb465-4cd9-4ae4-8253-8d03f14f47d4";
	public static final String AVAILABLE_AS_NODRMID = "1203e8e3-f439-49cd-ab02-6286d2592eb3";
	public static final String AVAILABLE_AS_EPUBID = "9ce2d40f-d0b8-42e9-a564-7f7c61a6daba";
	public static final String AVAILABLE_AS_ADEPTID = "24849f04-cf5b-4167-93cb-dac57eb80959";
	public static final String BINDING_ID = "1419e84c-d24d-4c9f-b568-0278a06df527";
	public static final String CURRENCY_DEID = "39c55cc1-d877-4865-ac68-d22c5656dcb4";
	public static final String CURRENCY_HUID = "9f17e4f9-97a0-4d0e-9e6a-66f1419e6029";
	public static final String DATE_ID = "0bc56cdc-1bee-4b0d-a4a5-00b79831a1ed";
	public static final String DESCRIPTIONID = "f312e645-a3c9-46a9-b7ca-fce072a1cd65";
	/**
	 * Holds the same string as DESCRIPTIONID, so lookups through either constant read the same
	 * attribute. This is the one used for the description, which becomes "" when absent.
	 */
	public static final String DESCRIPTION_ID = "f312e645-a3c9-46a9-b7ca-fce072a1cd65";
	public static final String EDITION_ID = "c9f0c626-009e-47cf-ba06-7158186ec6af";
	public static final String EDITORID = "d562fc92-308f-44c5-8e17-fd024d13d0ce";
	public static final String EXTRACTID = "698cc249-d052-4b0b-ae96-df0bd7967c2f";
	public static final String FLAGS_ID = "d24af6ea-402e-47b7-9bb5-f64c237ce775";
	public static final String GENRE_ID = "3cb93a1d-7191-4db1-82dd-84e7eef02989";
	public static final String BOOK_CAT = "f447f47f-0367-45a2-82cf-e3c72fb60954";
	public static final String DEFAULT_CAT = "b9f15a07-a417-49aa-bbda-f3d49148a408";
	public static final String IMPORTED_CAT = "af76ddd2-05c0-476e-a9fc-721ea90ded83";
	public static final String BRANDED_CAT = "689bb6f5-ccd6-49a1-bf19-334d83f8b332";
	public static final String IMPORTERORGANIZATION_ID = "8686c091-366b-4dad-ae3c-8fedc6bed741";
	public static final String IMPORTER_DATA_ID = "3b91b5dd-9b7c-4542-a0e8-666a1b73a595";
	public static final String IMPORTER_ID = "1980a6e8-8868-4081-99e3-3c7d52dd6095";
	public static final String IMPORTER_VERSION_ID = "343dd4ed-cb29-4d10-abd5-0e119d4d0944";
	/**
	 * Read as the document language; a missing attribute gives the empty string.
	 */
	public static final String LANGUAGE_ID = "c5c0941e-dfe6-4ee4-a6e4-525d0aa6154b";
	public static final String LINKURL_ID = "913e8249-5bbd-4d2f-9705-8beb0e51dce2";
	public static final String LOCATION_ID = "76c43cd3-66f8-44af-a543-8075e926d028";
	public static final String LOGOLINKURL_ID = "1654dcfd-40a7-4746-b3b0-387e70dfcb90";
	public static final String LOGOURL_ID = "9d555d05-b668-48b0-bc1b-90c524837279";
	public static final String NOTE_ID = "d968f428-fa66-47fc-8d40-9092cdd35c4b";
	public static final String NUMBEROFPAGESID = "44cc1c3a-2313-44ce-924f-4a486e2e8d8f";
	public static final String NUMBER_ID = "24293836-2f0e-4362-a38d-0f9a2f9f80f7";
	public static final String ORGANIZATION_ID = "89ecd706-8427-4451-b882-854bd215adeb";
	/**
	 * Holds the same string as NUMBEROFPAGESID. Update0To1 reads it as an integer page count and
	 * uses -1 when it is absent.
	 */
	public static final String PAGES_ID = "44cc1c3a-2313-44ce-924f-4a486e2e8d8f";
	public static final String PRICE_DEID = "62aaa6bb-e339-4f6c-8b35-6c452a533e51";
	public static final String PRICE_HUID = "b9359126-7fc6-43f7-8ddc-f6a349fcb191";
	/**
	 * Read as the author, which Update0To1 replaces with the owner when it comes out empty.
	 */
	public static final String AUTHOR_ID = "20514d7d-7591-49a4-a62d-f5c02a8f5edd";
	public static final String PROVIDER_ID = "52d3e4fa-37fb-43e5-bd0b-b43f2f78eafd";
	/**
	 * Read as the publisher string with no further conversion.
	 */
	public static final String PUBLISHER_ID = "8af805fc-27c2-4753-af4e-24f8e680bfff";
	public static final String SERIES_ID = "5d4f2c37-5ecb-4afe-84fd-96de6567e61e";
	public static final String SIZEID = "5f254a1a-4c36-4dbf-9afe-6ae6b1f53466";
	public static final String TAXRATE_DEID = "8107da15-34aa-41b1-8815-01f1782694b5";
	public static final String TAXRATE_HUID = "ea0a7fbc-ebbe-4022-9898-6951ed7a481a";
	/**
	 * Read as the title, which Update0To1 replaces with the unescaped "displayName" when it comes
	 * out empty.
	 */
	public static final String TITLE_ID = "65534960-94f7-4cb8-b473-d2ce34740f44";
	public static final String TRANSLATOR_ID = "f369cb47-e696-4437-9add-d585e6a1acb1";
	public static final String URL_ID = "abb2f161-35f6-405b-99e0-a6c908715f6d";
	public static final String VIDEOID = "658400da-3092-49d2-a8fd-1a1ba1b9e23f";
	public static final String VOLUME_ID = "fffcae65-2196-4661-8e40-b5ac350a9dd3";
	public static final String WEBSITEID = "dd68c7a1-11a2-4c21-a811-408c06a92cf0";
	/**
	 * The value is expected to be a bare year and is parsed with the "yyyy" pattern in UTC.
	 */
	public static final String YEAR_ID = "264a88e1-62df-4291-95bd-e1c8ae3ed544";

}

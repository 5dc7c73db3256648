package com.brilatec.connector;

import com.brilatec.entities.OnlineDocument;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * This class corresponds to an object provided by connector that lists a group
 * of available document packs either for individual sales or for a
 * subscription flat fee
 * 
 * 
 */
public interface Channel {

	/**
	 * @return documents number
	 */
	public int getDocumentCount();
	
	/**
	 * @return remotely available documents
	 */
	public List<OnlineDocument> getDocuments();
	
	/**
	 * Retrieves document available for sale through channelId
	 * 
	 * @param start index
	 * @param count expected number
	 * @return document in channel
	 * @throws IOException 
	 */
	public List<OnlineDocument> getDocuments(int start, int count) throws IOException;
	
	/**
	 * @param start base index
	 * @param count expected document number
	 * @param sortCriteria optional sort request
	 * @return documents with optional sort desiderata
	 * @throws IOException 
	 */
	public List<OnlineDocument> getDocumentsFromChannel(int start, int count, SearchResult.Criteria sortCriteria) throws IOException;
	
	/**
	 * Retrieves thumbnail, banners .. images for current channel
	 * 
	 * @return (instance type :  thumbnails, images, banners) - instance URL Map
	 */
	public Map<String, URL> getDocumentsFromChannels() throws IOException;

	/**
	 * Retrieves channel's product ID string
	 * 
	 * @return idChannel identifier
	 */
	public String getId();
	
	/**
	 * @return image path URLs
	 */
	public Map<String, URL> getImages();

	/**
	 * Banner and teaser URLs each have their own accessor in large and small sizes. The interface
	 * sets no rule on null, so a channel may lack any of the four.
	 */
	public URL getLargeBanner();

	public URL getLargeTeaser();

	/**
	 * @return channel's declared title
	 */
	public String getName();

	public URL getSmallBanner();

	public URL getSmallTeaser();

}

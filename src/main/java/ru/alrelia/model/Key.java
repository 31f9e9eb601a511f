/*
 * Identifies a stream by its id and type. Equality and hashing both use the two fields, so it can
 * serve as a hash map key.
 */
package ru.alrelia.model;

public class Key {

	public int stream_id;
	public int stream_type;
	
	public Key(int stream_id, int stream_type){
		this.stream_id = stream_id;
		this.stream_type = stream_type;
	}
	
	@Override
	public int hashCode() {
		// Type is weighted by 100000, so id 5 with type 2 hashes to 200005.
		return stream_id + stream_type*100000;
	}
	
	@Override
	public boolean equals(Object o) {
		if( o instanceof Key) {
			Key other = (Key) o;
			return 
					this.stream_type == other.stream_type &&
					this.stream_id == other.stream_id ;
		}
		return false;
	}
	
}

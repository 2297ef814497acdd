/*
 * Wraps the `CodeItem` DAO from `DatabaseHelper` in a process-wide single instance. `init` must
 * run before `getInstance`, because until then `getInstance` returns null. Each call fetches the
 * DAO from the helper and catches `SQLException` by printing it, so callers never see it. After an
 * error, counts return -1, list and lookup methods return null, and writes silently do nothing.
 * Lists come back with favourites first, then priority items, then the newest by `_date`.
 */
package com.garvofen.ralvenia.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {
	 
	  static private DatabaseManager instance;
	 
	  /**
	   * Only the first call builds the instance; later calls with another `Context` are ignored.
	   */
	  static public void init(Context ctx) {
	    if (null == instance) {
	      instance = new DatabaseManager(ctx);
	    }
	  }
	   
	  static public DatabaseManager getInstance() {
	    return instance;
	  }
	     
	  private DatabaseHelper helper;
	  private DatabaseManager(Context ctx) {
	    helper = new DatabaseHelper(ctx);
	  }
	   
	  private DatabaseHelper getHelper() {
	    return helper;
	  }
	  
	  /**
	   * `setCountOf(true)` turns the query into a `COUNT(*)` over rows of the given type. The
	   * `long` result is cast to `int`, and -1 on failure lets callers tell an error apart from an
	   * empty table.
	   */
	  public int countCodesByType(int type)
	  {
		  int count=0;
		  try {
			Dao<CodeItem,Integer> codes = getHelper().getCodeItemDao();			
			count = (int) codes.countOf(codes.queryBuilder().setCountOf(true).where().eq("_type", type).prepare());
		} 
		  catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		}
		  
		 return count;
	  }
	  
	  /**
	   * Same counting pattern as `countCodesByType`, filtered on the favourite flag.
	   */
	  public int countFavoriteCodes()
	  {
		  int count=0;
		  try {
			Dao<CodeItem,Integer> codes = getHelper().getCodeItemDao();			
			count = (int) codes.countOf(codes.queryBuilder().setCountOf(true).where().eq("_isFavourite", true).prepare());
		} 
		  catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		}
		  
		 return count;
	  }
	  
	  public int countCreatedCodes()
	  {
		  int count=0;
		  try {
			Dao<CodeItem,Integer> codes = getHelper().getCodeItemDao();			
			count = (int) codes.countOf(codes.queryBuilder().setCountOf(true).where().eq("_isCreatedByApp", true).prepare());
		} 
		  catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		}
		  
		 return count;
	  }
	  
	  public int countAllCodes()
	  {
		  int count=0;
		  try {
			Dao<CodeItem,Integer> codes = getHelper().getCodeItemDao();			
			count = (int) codes.countOf();
		} 
		  catch (SQLException e) {
			count = -1;
			e.printStackTrace();
		}
		  
		 return count;
	  }
	  
	  public List<CodeItem> getCodesByType(int type)
	  {
		    List<CodeItem> codes = null;
			try {
				// The raw ordering string uses column names: favourite rows come first, then rows
				// with priority, then newer dates, and the type filter applies before that order.
				codes = getHelper().getCodeItemDao().queryBuilder().orderByRaw("_isFavourite DESC, _hasPriority DESC, _date DESC").where().eq("_type", type).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return codes;
	  }
	  
	  public List<CodeItem> getCreatedCodes()
	  {		    
		  List<CodeItem> codes = null;
			try {
				codes = getHelper().getCodeItemDao().queryBuilder().orderByRaw("_isFavourite DESC, _hasPriority DESC, _date DESC").where().eq("_isCreatedByApp", true).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return codes;
	  }
	  
	  public List<CodeItem> getFavouriteCodes()
	  {	  		    
		   List<CodeItem> codes = null;
			try {
				// The favourite sort key is left out here because every row returned is already a
				// favourite.
				codes = getHelper().getCodeItemDao().queryBuilder().orderByRaw("_hasPriority DESC, _date DESC").where().eq("_isFavourite", true).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return codes;
	  }
	  
	  public List<CodeItem> getAllCodes()
	  {		    
		  List<CodeItem> codes = null;
			try {
				codes = getHelper().getCodeItemDao().queryBuilder().orderByRaw("_isFavourite DESC, _hasPriority DESC, _date DESC").query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return codes;
	  }
	  
	  /**
	   * The id is an `int` concatenated into the SQL, and a missing id deletes nothing.
	   */
	  public void removeCode(int _id) {
		  try {
				Dao<CodeItem,Integer> codes = getHelper().getCodeItemDao();
				codes.executeRaw("delete from codeitem where _codeId="+_id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	  }	  
		  
	  public CodeItem getCodeById(int id)
	  {		  
		  CodeItem code = null;
			try {
				code = getHelper().getCodeItemDao().queryForId(id);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return code;		    
	  }
	  
	  /**
	   * The type is concatenated as a number, while the content is bound as a `?` argument. Rows
	   * match only when both the type and the exact content are equal.
	   */
	  private void deleteDups(CodeItem codeItem) {
		  try {
				Dao<CodeItem,Integer> codes = getHelper().getCodeItemDao();		
				codes.executeRaw("delete from codeitem where _type="+codeItem.getType()+" and _content=?", codeItem.getContent());
		  } catch (SQLException e) {
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * Because `deleteDups` catches its own errors, `create` runs even when the delete fails.
	   * Adding the same type and content twice leaves one row, the newer one, with a fresh
	   * generated id.
	   */
	  public void addCode(CodeItem code) {
			  try {
					deleteDups(code);
					getHelper().getCodeItemDao().create(code);					
				} catch (SQLException e) {
					e.printStackTrace();
				}
	  }
	  
	  /**
	   * ORMLite matches the row by the generated id, so the object must come from the table or
	   * have its `_codeId` set.
	   */
	  public void updateCode(CodeItem code) {
		  
		  try {
			  getHelper().getCodeItemDao().update(code);
		  } catch (SQLException e) {
			  e.printStackTrace();
		  }
		  
	  }
	  
	public void cleanDb() {
		getHelper().cleanDb();
	} 

	
}

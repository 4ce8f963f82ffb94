/*
 * Keeps the app's local SQLite schema through BaseDao and answers lookups against it: dictionary
 * entries filtered by tree type and sequence codes, a dictionary tree assembled in memory from one
 * flat query, and the stored user for automatic login. The schema version comes from the
 * DATABASE_VERSION property, falling back to the app's versionCode when that property is absent,
 * so raising either one sends an existing database through onUpgrade. Every query goes through the
 * inherited findAssociateObjects, passing SQL fragments that each begin with "and" and whose ?
 * placeholders take their values from the string array passed with them. autoLogin combines
 * preferences written elsewhere (AUTOLOGINUSERCODE, SESSIONID) with the Tourist or Locator table,
 * chosen by the ISTOURIST property.
 */
package cn.quavobex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.quavobex.bean.QuavobexRoot;
import cn.quavobex.model.Album;
import cn.quavobex.model.Appraise;
import cn.quavobex.model.Attach;
import cn.quavobex.model.BankCounter;
import cn.quavobex.model.Country;
import cn.quavobex.model.Dictionary;
import cn.quavobex.model.DiscountCard;
import cn.quavobex.model.IdentifyApplyRecord;
import cn.quavobex.model.LocDate;
import cn.quavobex.model.Locator;
import cn.quavobex.model.MoneyDetail;
import cn.quavobex.model.Order;
import cn.quavobex.model.OrderDetail;
import cn.quavobex.model.OrderServiceProcess;
import cn.quavobex.model.OrderShow;
import cn.quavobex.model.PicAttach;
import cn.quavobex.model.Tourist;
import cn.quavobex.model.User;
import cn.quavobex.model.YBProperty;
import cn.quavobex.model.QuavobexMessage;

import com.dorladex.base.utils.NDConfigure;
import com.dorladex.base.utils.SharedPreferencesManager;
import com.fenvoto.di.json.BaseDao;
import com.fenvoto.di.json.DBUtils;
import com.fenvoto.di.json.JSONDeserializer;
import com.fenvoto.di.json.ObjectTreatListener;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * SQLite helper for the "quavobex" database. onCreate builds every table and imports countries, and
 * onUpgrade drops all of them and builds them again.
 */
public class QuavobexDao extends BaseDao{
	
	private final static String TAG = QuavobexDao.class.getSimpleName();

	private final static String DATABASE = "quavobex";
	/**
	 * Read once when the class is loaded; "-1" marks the property as missing and makes the
	 * constructor use the installed versionCode instead. A non-numeric property value makes
	 * parseInt throw during class initialisation.
	 */
	private final static int VERSION = Integer.parseInt(NDConfigure.getProperty("DATABASE_VERSION", "-1"));
	
	private QuavobexService quavobexService;
	/**
	 * Only the text "true", in any letter case, yields true; this flag decides whether autoLogin
	 * searches the Tourist or the Locator table.
	 */
	private boolean isTourist = Boolean.parseBoolean(NDConfigure.getProperty("ISTOURIST", "false"));
	
	/**
	 * Returns the installed package's versionCode, or 0 when the package lookup throws; the
	 * exception is only printed.
	 */
	public static int getAppVersionCode(Context context) {       
        int versionCode = 0;       
        try {       
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode   
            PackageManager pm = context.getPackageManager();       
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);       
            versionCode = pi.versionCode;       
        } catch (Exception e) {       
            e.printStackTrace();       
        }       
        return versionCode;       
    }   
	
	public QuavobexDao(Context context) {
		// Version precedence: a configured DATABASE_VERSION wins, otherwise the app's versionCode
		// is used. For example, with the property absent and versionCode 12 the database version
		// is 12, so the next release with versionCode 13 runs onUpgrade and rebuilds every table.
		super(context, DATABASE, VERSION== -1?getAppVersionCode(context):VERSION);
	}

	/********
	 * 数据库常规操作工具方法
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(DBUtils.getCreateTableSql(Country.class));
		// User, Locator and Tourist go into a single create call, while onUpgrade names only User
		// for this group.
		db.execSQL(DBUtils.getCreateTableSql(User.class,Locator.class,Tourist.class));
		db.execSQL(DBUtils.getCreateTableSql(QuavobexMessage.class));
		db.execSQL(DBUtils.getCreateTableSql(LocDate.class));
		db.execSQL(DBUtils.getCreateTableSql(Order.class));
		db.execSQL(DBUtils.getCreateTableSql(OrderDetail.class));
		db.execSQL(DBUtils.getCreateTableSql(Appraise.class));
		db.execSQL(DBUtils.getCreateTableSql(Dictionary.class));
		db.execSQL(DBUtils.getCreateTableSql(IdentifyApplyRecord.class));
		db.execSQL(DBUtils.getCreateTableSql(PicAttach.class));
		db.execSQL(DBUtils.getCreateTableSql(Attach.class));
		db.execSQL(DBUtils.getCreateTableSql(Album.class));
		db.execSQL(DBUtils.getCreateTableSql(BankCounter.class));
		db.execSQL(DBUtils.getCreateTableSql(OrderServiceProcess.class));
		db.execSQL(DBUtils.getCreateTableSql(OrderShow.class));
		db.execSQL(DBUtils.getCreateTableSql(DiscountCard.class));
		db.execSQL(DBUtils.getCreateTableSql(MoneyDetail.class));
		db.execSQL(DBUtils.getCreateTableSql(YBProperty.class));
		//从assets中的area.json导入国家数据
		try {
			JSONDeserializer deserializer = new JSONDeserializer();
			// Each parsed Country is saved on the db handed to onCreate, so the rows land in the
			// Country table created just above.
			deserializer.addObjectTreatListener(new ObjectTreatListener<Country>(){

				@Override
				public void treatObject(Country object) {
					QuavobexDao.this.saveOrUpdate(db, object);
				}

				@Override
				public String getSimpleClassName() {
					// Tells the deserializer which kind of object to hand to treatObject.
					return Country.class.getSimpleName();
				}
				
			});
			// Loaded through the class loader rather than Android's AssetManager, so the path is a
			// classpath path starting at /assets.
			QuavobexRoot so = deserializer.deserialize(QuavobexRoot.class, getClass().getResourceAsStream("/assets/area.json"));
			// Only prints the parsed countries; saving already happened in the listener.
			for (Country country : so.getCountries()) {
				System.out.println(country);
			}
		} catch (JSONException e) {
			// JSON and I/O failures are only printed, so onCreate still finishes with every table
			// in place, but the Country table may be empty or partly filled.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// The old and new version numbers are not consulted: every upgrade drops the tables and
		// their rows, whatever the step between versions.
		db.execSQL(DBUtils.getDropTableExistSql(Country.class));
		db.execSQL(DBUtils.getDropTableExistSql(User.class));
		db.execSQL(DBUtils.getDropTableExistSql(QuavobexMessage.class));
		db.execSQL(DBUtils.getDropTableExistSql(LocDate.class));
		db.execSQL(DBUtils.getDropTableExistSql(Order.class));
		db.execSQL(DBUtils.getDropTableExistSql(OrderDetail.class));
		db.execSQL(DBUtils.getDropTableExistSql(Appraise.class));
		db.execSQL(DBUtils.getDropTableExistSql(Dictionary.class));
		db.execSQL(DBUtils.getDropTableExistSql(IdentifyApplyRecord.class));
		db.execSQL(DBUtils.getDropTableExistSql(PicAttach.class));
		db.execSQL(DBUtils.getDropTableExistSql(Attach.class));
		db.execSQL(DBUtils.getDropTableExistSql(Album.class));
		db.execSQL(DBUtils.getDropTableExistSql(BankCounter.class));
		db.execSQL(DBUtils.getDropTableExistSql(OrderServiceProcess.class));
		db.execSQL(DBUtils.getDropTableExistSql(OrderShow.class));
		db.execSQL(DBUtils.getDropTableExistSql(DiscountCard.class));
		db.execSQL(DBUtils.getDropTableExistSql(MoneyDetail.class));
		db.execSQL(DBUtils.getDropTableExistSql(YBProperty.class));
		SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
		
		// Preferences are not stored in these tables and survive the drop, so this flag is reset
		// here explicitly.
		sharedPreferencesManager.put("LOADINGACTIVITY", false);
		
		// Recreates the tables and re-imports countries on the same db handle.
		onCreate(db);
	}
	
	public void setQuavobexService(QuavobexService quavobexService) {
		this.quavobexService = quavobexService;
	}
	
    /**
     * Children of parentSeqCode within treeType, ordered deepest first and, within one depth,
     * highest nodeOrder first.
     */
    public List<Dictionary> findDictionaries(String mDictionary, String treeType, String parentSeqCode){
    	return findAssociateObjects(Dictionary.class, new String[]{"and treeType = ?","and parentSeqCode = ?"},   new String[]{treeType,parentSeqCode}, "order by nodeDeep desc, nodeOrder desc");
    }
    
    /**
     * Maps a comma-separated list of seqCodes to the node names of matching treeType 9 entries,
     * joined by commas; returns null for null or empty input and when nothing matches. Example:
     * "a,b" gives placeholders "?,?", the clause "and seqCode IN ( ?,? )" bound to {"a","b"}, and
     * two rows ordered by nodeDeep become "NameA,NameB".
     */
    public String findServiceTagsDictionary(String seqCodeList){
    	if(seqCodeList == null || seqCodeList.length() == 0){
    		return null;
    	}else{
    		String[] seqCodes = seqCodeList.split(",");
    		StringBuilder simbles = new StringBuilder();
    		for(int i = 0 ; seqCodes != null && i < seqCodes.length ; i ++){
    			// One placeholder per code; substring(1) below drops the leading comma.
    			simbles.append(",?");
    		}
    		List<Dictionary> dictionaries = findAssociateObjects(Dictionary.class, new String[]{"and treeType = 9","and seqCode IN ( "+simbles.substring(1)+" )"},   seqCodes, "order by nodeDeep");
    		StringBuffer stringBuffer = new StringBuffer();
    		for(int i = 0 ; i < dictionaries.size() ; i ++){
    			stringBuffer.append(","+ dictionaries.get(i).getNodeName());
    		}
    		// substring(1) removes the comma placed before the first name.
    		return (stringBuffer.length() > 0 ?stringBuffer.substring(1) : null);
    	}
    	
    	
    }
    
    public Dictionary findDictionaryByName(String nodeName){
    	// With several entries of the same name, the first row the query returns wins.
    	List<Dictionary> dictionaries = findAssociateObjects(Dictionary.class, null, null, new String[]{"and treeType = 9","and nodeName = ?"},   new String[]{nodeName});
		return (dictionaries.size() > 0 ? dictionaries.get(0) : null);
    }
    
    /**
     * Same query as findServiceTagsDictionary, but returns the Dictionary objects themselves; null
     * only for null or empty input, otherwise whatever list the query yields.
     */
    public List<Dictionary> findServiceTagsDictionarys(String seqCodeList){
    	if(seqCodeList == null || seqCodeList.length() == 0){
    		return null;
    	}else{
    		String[] seqCodes = seqCodeList.split(",");
    		StringBuilder simbles = new StringBuilder();
    		for(int i = 0 ; seqCodes != null && i < seqCodes.length ; i ++){
    			simbles.append(",?");
    		}
    		return findAssociateObjects(Dictionary.class, new String[]{"and treeType = 9","and seqCode IN ( "+simbles.substring(1)+" )"},   seqCodes, "order by nodeDeep");
    	}
    }
    
    public Dictionary findDictionaryByCode(String seqCode){
    	List<Dictionary> dictionaries = findAssociateObjects(Dictionary.class, null, null, new String[]{"and treeType = 9","and seqCode = ?"},   new String[]{seqCode});
		return (dictionaries.size() > 0 ? dictionaries.get(0) : null);
    }
    
    /**
     * Builds a tree for one named dictionary: all rows of the mapped treeType are fetched flat,
     * then a new root whose seqCode is the group's parent code collects its descendants. Returns
     * null when that tree type has no rows; a name outside the six listed leaves both codes null.
     */
    public Dictionary findTreeTypeDictionaryTree(String mDictionary){
    	String treeType = null;
    	String treeParent = null;
    	if("AreaList".equals(mDictionary)){
    		treeType = "101";
    		treeParent = "-1";
    	}else if("ServiceTags".equals(mDictionary)){
    		treeType = "9";
    		treeParent = "001";
    	}else if("Language".equals(mDictionary)){
    		treeType = "9";
    		treeParent = "002";
    	}else if("Edu".equals(mDictionary)){
    		treeType = "9";
    		treeParent = "003";
    	}else if("Profession".equals(mDictionary)){
    		treeType = "9";
    		treeParent = "004";
    	}else if("Identify".equals(mDictionary)){
    		treeType = "9";
    		treeParent = "005";
    	}
    	// Fetched deepest and highest nodeOrder first; paserDictionary walks the list backward, so
    	// siblings are attached in ascending nodeOrder.
    	List<Dictionary> dictionaries = findAssociateObjects(	Dictionary.class, new String[]{"and treeType = ?"},   new String[]{treeType}, "order by nodeDeep desc, nodeOrder desc");
    	if(dictionaries.size() > 0){
    		Dictionary dictionary = new Dictionary();
    		dictionary.setSeqCode(treeParent);
    		paserDictionary(dictionary, dictionaries);
    		return dictionary;
    	}else{
    		return null;
    	}
    }
    
    /**
     * For each row whose parentSeqCode equals this node's seqCode, attaches the row and recurses
     * into it only when it reports children. Each call scans the whole list, so the work grows
     * with rows times visited nodes, and every row needs a non-null parentSeqCode.
     */
    private void paserDictionary(Dictionary dictionary , List<Dictionary> dictionaries){
    	for(int i = (dictionaries.size() - 1) ; i >= 0 ; i --){
    		Dictionary child = dictionaries.get(i);
    		if(child.getParentSeqCode().equals(dictionary.getSeqCode())){
    			dictionary.addChildren(child);
    			if(child.getChildrenNumber() > 0){
    				paserDictionary(child, dictionaries);
    			}
    		}
    	}
    }
    
    /**
     * Returns the user to log in automatically, or null. It needs a non-empty AUTOLOGINUSERCODE
     * preference, a Tourist or Locator row (per isTourist) whose phoneNo equals it, and a
     * non-empty SESSIONID preference; Tourist and Locator rows are both returned as User.
     */
    public User autoLogin() {
    	User user = null;
    	SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance();
		String usercode = sharedPreferencesManager.getString("AUTOLOGINUSERCODE");
		if (!TextUtils.isEmpty(usercode)) {
			User currentUser = null;
			if (isTourist) {// 当前为游客
				List<Tourist> users = findAssociateObjects(Tourist.class,
						null, null, new String[] { "and phoneNo = ?" },
						new String[] { usercode });
				if (users.size() != 0) {// 跟自动登录用户一致
					// With duplicate phone numbers the first row returned is used.
					currentUser = users.get(0);
				}
			} else {// 当前为登录用户
				List<Locator> users = findAssociateObjects(Locator.class, null,
						null, new String[] { "and phoneNo = ?" },
						new String[] { usercode });
				if (users.size() != 0) {
					currentUser = users.get(0);
				}
			}
			if (currentUser != null && !TextUtils.isEmpty(sharedPreferencesManager.getString("SESSIONID"))) {// phoneno一样，sessionid不为空，算成功
				user = currentUser;
			}
		}
		return user;
    }
    
}
